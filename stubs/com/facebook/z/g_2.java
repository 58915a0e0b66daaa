// Stand-in for an app-events logger of the Facebook SDK, kept under the obfuscated name the app
// calls (g_2.i(context) gives a logger, g(name) logs an event): events go to the Android log only.
package com.facebook.z;

import android.content.Context;
import android.util.Log;

public class g_2 {

    public static g_2 i(Context context) {
        return new g_2();
    }

    public void g(String eventName) {
        Log.i("AppEvents", eventName);
    }
}
