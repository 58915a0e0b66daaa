package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client-side view of the Custom Tabs service. Each call is a blocking binder transaction and may
 * throw RemoteException.
 */
public interface CustomTabsService extends IInterface {
    boolean mayLaunchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException;

    boolean newSession(CustomTabsCallback callback) throws RemoteException;

    boolean validateRelationship(CustomTabsCallback callback, int relation, Uri origin, Bundle extras) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    abstract class ServiceStub extends Binder implements CustomTabsService {
        /**
         * A null binder yields null. A binder from this process whose descriptor resolves to a
         * CustomTabsService is returned directly without parceling. Anything else is wrapped in a
         * proxy.
         */
        public static CustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            return (iface != null && iface instanceof CustomTabsService) ? (CustomTabsService) iface : new ServiceProxy(binder);
        }

        private static class ServiceProxy implements CustomTabsService {
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                // Transaction code 2 must match the service's numbering for warmup.
                boolean rv = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    this.remote.transact(2, data, reply, 0);
                    // readException rethrows any exception the service reported, so it must run
                    // before the result int is read.
                    reply.readException();
                    // Any nonzero reply int means true.
                    if (reply.readInt() == 0) {
                        rv = false;
                    }
                    return rv;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSession(CustomTabsCallback callback) throws RemoteException {
                boolean _retval = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder, and the service then receives no
                    // callback object.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _retval = false;
                    }
                    return _retval;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean mayLaunchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException {
                boolean _retval = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Each nullable argument is written as a 1/0 presence flag followed by the
                    // object, in the order the service reads them.
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // writeTypedList writes -1 for a null list. Otherwise it writes the size, then
                    // each element behind its own 1/0 flag. For example, [b, null] is written as
                    // 2, 1, b, 0.
                    data.writeTypedList(otherLikelyBundles);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _retval = false;
                    }
                    return _retval;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean validateRelationship(CustomTabsCallback callback, int relation, Uri origin, Bundle extras) throws RemoteException {
                boolean _retval = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(relation);
                    if (origin != null) {
                        data.writeInt(1);
                        origin.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // validateRelationship uses code 9, not the next number after mayLaunchUrl's
                    // 4; code 10 is the service's newSessionWithExtras.
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        _retval = false;
                    }
                    return _retval;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
