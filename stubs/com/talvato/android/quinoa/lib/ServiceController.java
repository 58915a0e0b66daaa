// Stand-in for the bundled location-data SDK's (an ad service) gate: the SDK may run only while the
// user is opted in (kept by Sense360 in the SDK's preferences).
package com.talvato.android.quinoa.lib;

import android.content.Context;

public class ServiceController {
    static final String PREFS = "quinoa_sdk";
    static final String KEY_OPTED_IN = "user_opted_in";

    private final QuinoaContext quinoaContext;

    ServiceController(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    public boolean serviceIsAvailableForRunning() {
        return quinoaContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OPTED_IN, false);
    }
}
