// Stand-in for the bundled location-data SDK's (an ad service) tracer: tagged lines to logcat.
package com.talvato.android.quinoa.lib;

import android.util.Log;

public class Tracer {
    private final String tag;

    public Tracer(String tag) {
        this.tag = tag;
    }

    public void trace(String message) {
        Log.d(tag, message);
    }

    public void traceWarning(String message) {
        Log.w(tag, message);
    }

    public void traceError(Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
