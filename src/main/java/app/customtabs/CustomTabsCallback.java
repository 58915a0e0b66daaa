package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for callbacks sent to this process under the descriptor
 * "android.support.customtabs.ICustomTabsCallback". The caller's transaction codes and argument
 * order must match the stub below exactly.
 */
public interface CustomTabsCallback extends IInterface {
    void extraCallback(String str, Bundle bundle) throws RemoteException;

    Bundle extraCallbackWithResult(String str, Bundle bundle) throws RemoteException;

    void onMessageChannelReady(Bundle bundle) throws RemoteException;

    void onNavigationEvent(int i, Bundle bundle) throws RemoteException;

    void onPostMessage(String str, Bundle bundle) throws RemoteException;

    void onRelationshipValidationResult(int i, Uri uri, boolean z, Bundle bundle) throws RemoteException;

    public static abstract class CallbackStub extends Binder implements CustomTabsCallback {

        public CallbackStub() {
            // Registering under the descriptor lets queryLocalInterface hand back this object
            // in-process. It is also the token that enforceInterface checks on every incoming
            // call.
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg0;
            switch (code) {
                // This is IBinder.INTERFACE_TRANSACTION. The reply carries only the descriptor
                // string, with no exception header.
                case 1598968902:
                    reply.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                // Codes 2 to 7 identify the methods. The caller and this switch must number them
                // identically.
                case 2:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int _arg0_ = data.readInt();
                    // A nullable parcelable is preceded by an int flag: 0 means null, and nonzero
                    // means the object follows. Reads must mirror the sender's write order.
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onNavigationEvent(_arg0_, _arg0);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String _arg0_2 = data.readString();
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.extraCallback(_arg0_2, _arg0);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessageChannelReady(_arg0);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String _arg0_1 = data.readString();
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onPostMessage(_arg0_1, _arg0);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int _arg0_3 = data.readInt();
                    Uri _arg1;
                    if (data.readInt() != 0) {
                        _arg1 = Uri.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // Booleans travel as ints, and any nonzero value reads as true.
                    boolean _arg2 = data.readInt() != 0;
                    Bundle _arg3;
                    if (data.readInt() != 0) {
                        _arg3 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    this.onRelationshipValidationResult(_arg0_3, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String _arg0_4 = data.readString();
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    Bundle _res = this.extraCallbackWithResult(_arg0_4, _arg0);
                    // The exception header must come before the result, because the caller reads
                    // the header first.
                    reply.writeNoException();
                    if (_res != null) {
                        reply.writeInt(1);
                        // The result uses the same 1/0 presence flag. Flag 1 is
                        // Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                        _res.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
