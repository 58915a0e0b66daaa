// Stand-in for Google Play services' analytics Tracker (play-services-analytics): sending a hit
// keeps it in GoogleAnalytics' memory.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Only stored; the real Tracker then adds the advertising id to its hits.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        analytics.addHit(new HashMap<>(params));
    }
}
