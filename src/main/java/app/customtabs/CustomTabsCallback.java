package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for callbacks sent to this process under the descriptor
 * "android.support.customtabs.ICustomTabsCallback". The caller's transaction codes and argument
 * order must match the stub below exactly.
 */
public interface CustomTabsCallback extends IInterface {
    void extraCallback(String callbackName, Bundle args) throws RemoteException;

    Bundle extraCallbackWithResult(String callbackName, Bundle args) throws RemoteException;

    void onMessageChannelReady(Bundle extras) throws RemoteException;

    void onNavigationEvent(int navigationEvent, Bundle extras) throws RemoteException;

    void onPostMessage(String message, Bundle extras) throws RemoteException;

    void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) throws RemoteException;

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
            Bundle extras;
            switch (code) {
                // The reply carries only the descriptor string, with no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                // Codes 2 to 7 identify the methods. The caller and this switch must number them
                // identically.
                case 2:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int navigationEvent = data.readInt();
                    // A nullable parcelable is preceded by an int flag: 0 means null, and nonzero
                    // means the object follows. Reads must mirror the sender's write order.
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onNavigationEvent(navigationEvent, extras);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String callbackName = data.readString();
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.extraCallback(callbackName, extras);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onMessageChannelReady(extras);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String message = data.readString();
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onPostMessage(message, extras);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int relation = data.readInt();
                    Uri requestedOrigin;
                    if (data.readInt() != 0) {
                        requestedOrigin = Uri.CREATOR.createFromParcel(data);
                    } else {
                        requestedOrigin = null;
                    }
                    // Booleans travel as ints, and any nonzero value reads as true.
                    boolean validated = data.readInt() != 0;
                    Bundle validationExtras;
                    if (data.readInt() != 0) {
                        validationExtras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        validationExtras = null;
                    }
                    this.onRelationshipValidationResult(relation, requestedOrigin, validated, validationExtras);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String resultCallbackName = data.readString();
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    Bundle resultBundle = this.extraCallbackWithResult(resultCallbackName, extras);
                    // The exception header must come before the result, because the caller reads
                    // the header first.
                    reply.writeNoException();
                    if (resultBundle != null) {
                        reply.writeInt(1);
                        // The result uses the same 1/0 presence flag.
                        resultBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
