// Stand-in for the bundled location-data SDK's (an ad service) event log: its uploads go to a server
// that is not here, so each event is written to logcat under this class's name.
package com.talvato.android.quinoa.lib.events;

import android.util.Log;

import com.talvato.android.quinoa.lib.components.EventTypes;

import java.util.Map;

public class GeneralEventLogger {
    public static final GeneralEventLogger INSTANCE = new GeneralEventLogger();
    private static final String TAG = "GeneralEventLogger";

    private GeneralEventLogger() {
    }

    public void logNoLoc(EventTypes type, Class<?> source, String method, Map<String, String> extras) {
        Log.i(TAG, type + " " + source.getSimpleName() + "." + method + " " + extras);
    }

    public void logNoLoc(EventTypes type, String service, String jobType, String value) {
        Log.i(TAG, type + " " + service + " " + jobType + " " + value);
    }
}
