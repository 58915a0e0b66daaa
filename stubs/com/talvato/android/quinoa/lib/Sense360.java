// Stand-in for the bundled location-data SDK's (an ad service) entry point: opting in records the
// choice and starts gathering (the SDK's periodic works in WorkManager); opting out cancels them.
package com.talvato.android.quinoa.lib;

import android.content.Context;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.users.AdvertisingInfoChecker;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

public final class Sense360 {
    private Sense360() {
    }

    public static void userOptIn(Context context) {
        QuinoaContext quinoaContext = setOptedIn(context, true);
        new SdkStartTask(PeriodicServiceSchedulerBuilder.build(quinoaContext),
                new VisitDetectorController(),
                new SensorConfigSettings(),
                new AdvertisingInfoChecker()).enableGathering();
    }

    public static void userOptOut(Context context) {
        PeriodicServiceSchedulerBuilder.build(setOptedIn(context, false)).cancelAll();
    }

    private static QuinoaContext setOptedIn(Context context, boolean optedIn) {
        QuinoaContext quinoaContext = new QuinoaContext(context.getApplicationContext());
        quinoaContext.getSharedPreferences(ServiceController.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(ServiceController.KEY_OPTED_IN, optedIn).apply();
        return quinoaContext;
    }
}
