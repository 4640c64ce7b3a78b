/*
 * Stand-in for Pixtel's in-app SDK (fr.pixtel.pxinapp) behind SFR Jeux, which no registry serves.
 */
package fr.pixtel.pxinapp;

/** A product of the SFR Jeux store. */
public class PXInappProduct {
    public int id;
    public String priceString;

    public PXInappProduct(int id, String priceString) {
        this.id = id;
        this.priceString = priceString;
    }

    @Override
    public String toString() {
        return "PXInappProduct(" + id + ", " + priceString + ")";
    }
}
