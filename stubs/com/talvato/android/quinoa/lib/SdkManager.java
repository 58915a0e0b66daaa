// Stand-in for the bundled location-data SDK's (an ad service) manager: keeps each service's last
// start time (ms) in its own preferences.
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkManager {
    private final SharedPreferences prefs;

    public SdkManager(QuinoaContext quinoaContext) {
        prefs = quinoaContext.getSharedPreferences("quinoa_service_starts", Context.MODE_PRIVATE);
    }

    /**
     * Milliseconds since the stored start of the service, or -1 when none is stored.
     */
    public long getRealServiceStartInterval(String service) {
        long start = prefs.getLong(service, -1);
        return start == -1 ? -1 : System.currentTimeMillis() - start;
    }

    public void saveRealServiceStartTime(String service) {
        prefs.edit().putLong(service, System.currentTimeMillis()).apply();
    }
}
