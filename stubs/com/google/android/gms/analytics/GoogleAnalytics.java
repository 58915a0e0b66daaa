// Stand-in for Google Play services' GoogleAnalytics (play-services-analytics): no hit leaves the
// device; every tracker's hits are kept in memory, in the order they were sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker's settings would come from this XML resource; none of them is used here. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    synchronized void addHit(Map<String, String> hit) {
        hits.add(hit);
    }

    /**
     * Not in the public class; it returns a copy, so hits sent later don't appear in a list
     * already taken.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
