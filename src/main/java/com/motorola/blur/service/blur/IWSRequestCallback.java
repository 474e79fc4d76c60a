/*
 * Hand-written Binder plumbing with a single call, handleResponse. A server subclasses Stub and
 * implements handleResponse; a client wraps the server's IBinder with asInterface. In another
 * process the client gets a Proxy, which writes the call into a Parcel that Stub.onTransact reads
 * back in the same order. In the same process the client gets the Stub itself and calls it
 * directly.
 */
package com.motorola.blur.service.blur;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a service that takes web service responses (AIDL-style).
 */
public interface IWSRequestCallback extends IInterface {

    boolean handleResponse(WSResponseParcel response) throws RemoteException;

    public static abstract class Stub extends Binder implements IWSRequestCallback {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.IWSRequestCallback";
        /**
         * The only call code; both sides must agree on it.
         */
        static final int TRANSACTION_handleResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWSRequestCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; the call then skips parceling
            // entirely.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWSRequestCallback) {
                return (IWSRequestCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Wire format: interface token, an int that is 1 when a response follows and 0 for
            // null, then the parcel. The reply holds the exception header, then 1 or 0 for the
            // result.
            if (code == TRANSACTION_handleResponse) {
                data.enforceInterface(DESCRIPTOR);
                WSResponseParcel response = data.readInt() != 0
                        ? WSResponseParcel.CREATOR.createFromParcel(data) : null;
                boolean result = handleResponse(response);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Answers the framework's descriptor query so that remote callers can tell which
            // interface this is.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWSRequestCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean handleResponse(WSResponseParcel response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so this blocks until the remote
                    // handleResponse returns.
                    mRemote.transact(TRANSACTION_handleResponse, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Runs even when transact or readException throws, so both parcels always go
                    // back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
