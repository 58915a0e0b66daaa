package com.elritec.wheresmyandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The service itself handles no intents. Event sending goes through the static helpers.
 */
public class Analytics extends IntentService {

    public Analytics() {
        super("Analytics");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public static void sendEvent(Tracker tracker, String category, String action, String label) {
        if (tracker == null) {
            return;
        }
        // No events are sent while debug logging is enabled.
        if (DebugLog.isLoggingEnabled()) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendEventWithValue(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }
        if (DebugLog.isLoggingEnabled()) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Crash reports go through sendEvent, so they are also dropped while debug logging is on. Any
     * exception from building the tracker or sending is swallowed, so this never throws.
     */
    public static void reportCrash(Context context, String fragment, String info) {
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = analytics.newTracker(R.xml.analytics);
            sendEvent(tracker, "crash", fragment, info);
        } catch (Exception ex) {
        }
    }
}
