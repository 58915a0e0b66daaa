// Stand-in for the crash-report service's client (reporting.crash.client.ErrorReporter): no
// report leaves the device; each one is written to the Android log.
package reporting.crash.client;

import android.content.Context;
import android.util.Log;

public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private static ErrorReporter instance;

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized ErrorReporter getInstance() {
        return instance;
    }

    public static synchronized ErrorReporter initialize(Context context) {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void reportError(String message) {
        Log.e(TAG, message);
    }

    public void reportErrorException(Exception e, String message) {
        Log.e(TAG, message, e);
    }

    public void reportWtf(String message) {
        Log.wtf(TAG, message);
    }

    public void reportWtfException(Exception e, String message) {
        Log.wtf(TAG, message, e);
    }
}
