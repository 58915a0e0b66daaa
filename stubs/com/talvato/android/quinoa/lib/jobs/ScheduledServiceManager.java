// Stand-in for the bundled location-data SDK's (an ad service) schedule bookkeeping, kept in its
// own preferences.
package com.talvato.android.quinoa.lib.jobs;

import android.content.Context;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

public class ScheduledServiceManager {
    private final QuinoaContext quinoaContext;

    public ScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
    }

    public void clearAllInfo() {
        quinoaContext.getSharedPreferences("quinoa_scheduled_services", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
