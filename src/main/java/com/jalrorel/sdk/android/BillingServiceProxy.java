/*
 * Base of the hand-written Binder proxies to a store's billing service. A call starts with
 * request(), which writes the interface token, API version and package name. The subclass then
 * appends its own arguments in the order the service reads them, and finishes with transactForInt
 * or transactForBundle. The request parcel is always recycled by transact. The reply is recycled
 * after its first value is read, or at once if the call fails.
 */
package com.jalrorel.sdk.android;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the proxies to a store's remote in-app billing service: each call writes the interface
 * token, the API version and the package name, then its own arguments, and reads an int or a
 * Bundle back.
 */
public abstract class BillingServiceProxy {

    /**
     * The store's service binder: every transaction goes through it.
     */
    private final IBinder remote;
    /**
     * Written as the interface token at the head of each request.
     */
    private final String descriptor;

    protected BillingServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public IBinder asBinder() {
        return remote;
    }

    /**
     * The returned parcel must be passed to transactForInt or transactForBundle, which recycle it;
     * if the caller drops it, it is never recycled.
     */
    protected Parcel request(int apiVersion, String packageName) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        data.writeInt(apiVersion);
        data.writeString(packageName);
        return data;
    }

    /**
     * A presence flag comes first, 1 followed by the bundle or 0 alone, the same form
     * transactForBundle reads back from a reply.
     */
    protected static void writeBundle(Parcel data, Bundle bundle) {
        if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
    }

    protected int transactForInt(int code, Parcel data) throws RemoteException {
        Parcel reply = transact(code, data);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    protected Bundle transactForBundle(int code, Parcel data) throws RemoteException {
        Parcel reply = transact(code, data);
        try {
            // A leading 0 means the service sent no bundle, so the caller gets null rather than an
            // empty Bundle.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
        }
    }

    /**
     * Flag 0 makes this a blocking two-way call. readException rethrows any exception the service
     * wrote into the reply before the result is read.
     */
    private Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // The reply is recycled here only on failure; on success the caller recycles it.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
