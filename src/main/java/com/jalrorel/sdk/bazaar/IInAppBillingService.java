/*
 * Declares the Binder interface through which BazaarIAP talks to Bazaar's billing service,
 * together with its Stub and a client Proxy. asInterface returns an in-process implementation when
 * one exists, and otherwise wraps the remote binder in Proxy. Each Proxy method builds its request
 * through BillingServiceProxy and writes its arguments in the exact order the service reads them.
 * It then sends the matching transaction code and reads back an int or a Bundle.
 */
package com.jalrorel.sdk.bazaar;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalrorel.sdk.android.BillingServiceProxy;

/**
 * Bazaar's in-app billing service (in-app billing v3), as bound with
 * "ir.cafebazaar.pardakht.InAppBillingService.BIND".
 */
public interface IInAppBillingService extends IInterface {

    /**
     * Answers a response code; BazaarIAP treats 0 as supported.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle carries the SKUs under ITEM_ID_LIST. The reply carries RESPONSE_CODE and
     * DETAILS_LIST.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * A null continuation token asks for the first set of owned purchases.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * attachInterface in the constructor lets asInterface find an in-process implementation
     * without going through the proxy.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * Written as the interface token of every call made through the Proxy.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        // transaction codes, in the order of the service's interface
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION. Since the service
         * dispatches on these numbers, a reordering here would call a different method.
         */
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process itself, or a proxy to the store's remote one. */
        public static IInAppBillingService asInterface(IBinder obj) {
            // A null binder gives null instead of a proxy.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments go after the common header from request(); changing their order or count
         * breaks the exchange with the service.
         */
        private static class Proxy extends BillingServiceProxy implements IInAppBillingService {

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
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                // The bundle goes with its presence flag, so a null skusBundle is sent as 0 alone.
                writeBundle(data, skusBundle);
                return transactForBundle(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return transactForBundle(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return transactForBundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(purchaseToken);
                return transactForInt(TRANSACTION_consumePurchase, data);
            }
        }
    }
}
