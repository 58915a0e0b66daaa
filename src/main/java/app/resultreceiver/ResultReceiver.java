package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
                public ResultReceiver createFromParcel(Parcel parcel) {
                    return new ResultReceiver(parcel);
                }

                public ResultReceiver[] newArray(int size) {
                    return new ResultReceiver[size];
                }
            };
    final Handler handler;
    ResultReceiverCallback binder;

    /**
     * Unparceled instances have no handler. Their binder is either the local stub or a proxy.
     */
    ResultReceiver(Parcel parcel) {
        this.handler = null;
        this.binder = ResultReceiverCallback.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The lock ensures concurrent writes create only one ReceiverBinder. Every parcel then
        // carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ReceiverBinder();
            }
            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }

    class ReceiverBinder extends ResultReceiverCallback.ResultReceiverStub {

        ReceiverBinder() {
        }

        public void onReceiveResult(int resultCode, Bundle resultData) {
            // With a handler, the result is posted to the handler's thread. Without one,
            // onReceiveResult runs on whichever thread delivered the binder call.
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(ResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    /**
     * Holds the result values until the handler runs them.
     */
    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
