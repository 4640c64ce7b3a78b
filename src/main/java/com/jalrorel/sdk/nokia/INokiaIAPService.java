/*
 * Declares the Binder interface for the Nokia store's billing service, together with its Stub and
 * a client Proxy. It follows the same path as the Bazaar interface: asInterface picks an
 * in-process implementation or wraps the remote binder. Each Proxy method then writes its
 * arguments after the common header and sends its transaction code. It differs in getPurchases,
 * which sends a products Bundle, and consumePurchase, which sends the product id with the token.
 */
package com.jalrorel.sdk.nokia;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalrorel.sdk.android.BillingServiceProxy;

/**
 * The Nokia store's in-app billing service, as bound with
 * "com.nokia.payment.iapenabler.InAppBillingService.BIND".
 */
public interface INokiaIAPService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload)
            throws RemoteException;

    /**
     * products is a Bundle sent between the type and the continuation token, with the usual
     * presence flag.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products, String continuationToken)
            throws RemoteException;

    /**
     * The product id goes ahead of the purchase token.
     */
    int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken)
            throws RemoteException;

    /**
     * attachInterface in the constructor registers this object under DESCRIPTOR for
     * queryLocalInterface.
     */
    abstract class Stub extends Binder implements INokiaIAPService {

        private static final String DESCRIPTOR = "com.nokia.payment.iapenabler.InAppBillingService";

        // transaction codes, in the order of the service's interface
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Offsets from FIRST_CALL_TRANSACTION, where +1 is not used by this interface. A wrong
         * number here would reach a different service method.
         */
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process itself, or a proxy to the store's remote one. */
        public static INokiaIAPService asInterface(IBinder obj) {
            // A null binder gives null.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INokiaIAPService) {
                return (INokiaIAPService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each method writes its arguments in the service's reading order after the header from
         * request().
         */
        private static class Proxy extends BillingServiceProxy implements INokiaIAPService {

            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                return transactForInt(TRANSACTION_isBillingSupported, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type,
                    String developerPayload) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(productId);
                data.writeString(type);
                data.writeString(developerPayload);
                return transactForBundle(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products,
                    String continuationToken) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                // A null products bundle is sent as the flag 0 alone.
                writeBundle(data, products);
                data.writeString(continuationToken);
                return transactForBundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken)
                    throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(productId);
                data.writeString(purchaseToken);
                return transactForInt(TRANSACTION_consumePurchase, data);
            }
        }
    }
}
