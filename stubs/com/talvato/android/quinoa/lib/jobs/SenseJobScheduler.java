// Stand-in for the bundled location-data SDK's (an ad service) JobScheduler helper: the legacy
// API is the one before Android N's periodic jobs with flex.
package com.talvato.android.quinoa.lib.jobs;

import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;

public class SenseJobScheduler {
    public static SenseJobScheduler buildForPeriodicServices(QuinoaContext quinoaContext) {
        return new SenseJobScheduler();
    }

    public boolean shouldUseLegacyJobSchedulerApi() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
