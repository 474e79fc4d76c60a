/*
 * Carries PollingManager calls across a Binder. Stub is the service side: onTransact unpacks each
 * call code into the matching abstract method and writes the result back. Proxy is the client side
 * and packs the same arguments in the same order before a blocking transact. asInterface picks
 * between the two: it returns the object itself when the binder lives in the caller's process, and
 * otherwise wraps the binder in a Proxy. The reads in onTransact must mirror the writes in Proxy
 * field for field, because a Parcel carries no field names.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the PollingManager service (AIDL style, written by hand).
 */
public interface IPollingManagerService extends IInterface {

    public static abstract class Stub extends Binder implements IPollingManagerService {
        /**
         * This token is written by every Proxy call and checked by enforceInterface, so both sides
         * must use the identical string.
         */
        private static final String DESCRIPTOR =
                "com.motorola.blur.service.blur.pollingmanager.IPollingManagerService";

        /**
         * Call codes start at FIRST_CALL_TRANSACTION. Client and service must agree on this
         * numbering, so codes must not be reordered.
         */
        static final int TRANSACTION_registerApp = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_modifyApp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterApp = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_suspendNotifications = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_resumeNotifications = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface, and therefore
            // asInterface, finds it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, else a proxy to the remote one.
         */
        public static IPollingManagerService asInterface(IBinder obj) {
            // A null binder, such as one for a service that is not connected, maps to null rather
            // than to a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPollingManagerService) {
                return (IPollingManagerService) iin;
            }
            // Any binder not local to this process is wrapped, and every call on the wrapper
            // becomes a transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's interface query is answered with the descriptor, and no method
                // is called.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerApp: {
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    String cbAction = data.readString();
                    // The read order below matches Proxy.registerApp exactly. Reading one field
                    // out of place shifts every later value.
                    String[] cbCategories = data.createStringArray();
                    long pollStartTime = data.readLong();
                    int pollInterval = data.readInt();
                    int pollToleranceLower = data.readInt();
                    int pollToleranceUpper = data.readInt();
                    // A Parcel has no boolean here, so the flag travels as an int; any non-zero
                    // value means true.
                    boolean repeating = (data.readInt() != 0);
                    int result = this.registerApp(appName, appSecret, cbAction, cbCategories, pollStartTime,
                            pollInterval, pollToleranceLower, pollToleranceUpper, repeating);
                    // The no-exception marker must come before the result, because Proxy's
                    // readException consumes it first.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_modifyApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    long pollStartTime = data.readLong();
                    int pollInterval = data.readInt();
                    int pollToleranceLower = data.readInt();
                    int pollToleranceUpper = data.readInt();
                    boolean repeating = (data.readInt() != 0);
                    int result = this.modifyApp(appName, appSecret, pollStartTime, pollInterval,
                            pollToleranceLower, pollToleranceUpper, repeating);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unregisterApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    int result = this.unregisterApp(appName, appSecret);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_suspendNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments and no result; only the no-exception marker goes back.
                    this.suspendNotifications();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeNotifications();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub. Its calls block the calling thread until the service replies.
         */
        private static class Proxy implements IPollingManagerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int registerApp(String appName, String appSecret, String cbAction, String[] cbCategories,
                    long pollStartTime, int pollInterval, int pollToleranceLower, int pollToleranceUpper,
                    boolean repeating) throws RemoteException {
                // Both parcels come from the system pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    data.writeString(cbAction);
                    // The array is written with its length, and the service rebuilds it with
                    // createStringArray.
                    data.writeStringArray(cbCategories);
                    data.writeLong(pollStartTime);
                    data.writeInt(pollInterval);
                    data.writeInt(pollToleranceLower);
                    data.writeInt(pollToleranceUpper);
                    data.writeInt(repeating ? 1 : 0);
                    // Flags 0 make this a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_registerApp, data, reply, 0);
                    // Re-throws in this process any exception the service wrote to the reply, so
                    // the int is read only after a successful call.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int modifyApp(String appName, String appSecret, long pollStartTime, int pollInterval,
                    int pollToleranceLower, int pollToleranceUpper, boolean repeating) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    data.writeLong(pollStartTime);
                    data.writeInt(pollInterval);
                    data.writeInt(pollToleranceLower);
                    data.writeInt(pollToleranceUpper);
                    data.writeInt(repeating ? 1 : 0);
                    mRemote.transact(TRANSACTION_modifyApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int unregisterApp(String appName, String appSecret) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    mRemote.transact(TRANSACTION_unregisterApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void suspendNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No result follows the reply header, so only the exception marker is checked.
                    mRemote.transact(TRANSACTION_suspendNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resumeNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns the service's int code for the registration. The interface declares no code values.
     */
    public int registerApp(String appName, String appSecret, String cbAction, String[] cbCategories,
            long pollStartTime, int pollInterval, int pollToleranceLower, int pollToleranceUpper,
            boolean repeating) throws RemoteException;

    public int modifyApp(String appName, String appSecret, long pollStartTime, int pollInterval,
            int pollToleranceLower, int pollToleranceUpper, boolean repeating) throws RemoteException;

    public int unregisterApp(String appName, String appSecret) throws RemoteException;

    public void suspendNotifications() throws RemoteException;

    public void resumeNotifications() throws RemoteException;
}
