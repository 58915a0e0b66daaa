package app.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsCallbackTest {

    private final StringBuilder calls = new StringBuilder();

    private final CustomTabsCallback.CallbackStub stub = new CustomTabsCallback.CallbackStub() {
        public void extraCallback(String name, Bundle bundle) { calls.append("extra:").append(name); }
        public Bundle extraCallbackWithResult(String name, Bundle bundle) { return null; }
        public void onMessageChannelReady(Bundle bundle) { calls.append("ready"); }
        public void onNavigationEvent(int event, Bundle bundle) {
            calls.append("nav:").append(event).append(':').append(bundle.getString("k"));
        }
        public void onPostMessage(String message, Bundle bundle) { calls.append("post:").append(message); }
        public void onRelationshipValidationResult(int relation, Uri uri, boolean ok, Bundle bundle) {
            calls.append("rel:").append(relation).append(':').append(uri).append(':').append(ok);
        }
    };

    @Test
    public void dispatchesTransactionsToTheirMethods() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("android.support.customtabs.ICustomTabsCallback");
        data.writeInt(5);
        data.writeInt(1);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        extras.writeToParcel(data, 0);
        data.setDataPosition(0);
        assertTrue(stub.transact(2, data, reply, 0));
        assertEquals("nav:5:v", calls.toString());

        calls.setLength(0);
        data = Parcel.obtain();
        data.writeInterfaceToken("android.support.customtabs.ICustomTabsCallback");
        data.writeInt(2);
        data.writeInt(1);
        Uri.writeToParcel(data, Uri.parse("https://origin.example"));
        data.writeInt(1);
        data.writeInt(0);
        data.setDataPosition(0);
        stub.transact(6, data, Parcel.obtain(), 0);
        assertEquals("rel:2:https://origin.example:true", calls.toString());
    }

    @Test
    public void validateRelationshipReachesTheServiceWithItsArguments() throws Exception {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                data.readStrongBinder();
                calls.append(code).append(':').append(data.readInt()).append(':');
                calls.append(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
        };
        assertTrue(CustomTabsService.ServiceStub.asInterface(service)
                .validateRelationship(stub, 2, Uri.parse("https://origin.example"), null));
        assertEquals("9:2:https://origin.example", calls.toString());
    }
}
