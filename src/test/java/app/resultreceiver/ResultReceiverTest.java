package app.resultreceiver;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    @Test
    public void receiverReadFromAParcelDeliversTheResult() throws Exception {
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        final Bundle[] received = new Bundle[1];
        final int[] code = new int[1];
        ResultReceiver original = new ResultReceiver(empty) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                received[0] = resultData;
            }
        };
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        data.writeInt(7);
        data.writeInt(1);
        Bundle bundle = new Bundle();
        bundle.putString("answer", "yes");
        bundle.writeToParcel(data, 0);
        data.setDataPosition(0);
        copy.binder.asBinder().transact(1, data, null, IBinder.FLAG_ONEWAY);

        assertEquals(7, code[0]);
        assertEquals("yes", received[0].getString("answer"));
    }
}
