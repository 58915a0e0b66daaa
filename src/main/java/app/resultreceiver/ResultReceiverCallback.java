package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for delivering a result code and an optional Bundle, under the descriptor
 * "android.support.v4.os.IResultReceiver".
 */
public interface ResultReceiverCallback extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;

    abstract class ResultReceiverStub extends Binder implements ResultReceiverCallback {

        public ResultReceiverStub() {
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * Returns null for a null binder, the local object when it is in this process, and a proxy
         * otherwise.
         */
        public static ResultReceiverCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            return (iface != null && iface instanceof ResultReceiverCallback) ? (ResultReceiverCallback) iface : new ResultReceiverProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // resultData stays null when the sender's presence flag is 0.
            Bundle resultData = null;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                case 1:
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    if (data.readInt() != 0) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onReceiveResult(resultCode, resultData);
                    // Nothing is written to reply, not even an exception header.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a binder from another process. asBinder returns that same binder, so it can be
         * written into a parcel again.
         */
        private static class ResultReceiverProxy implements ResultReceiverCallback {
            private IBinder remote;

            ResultReceiverProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
            }
        }
    }
}
