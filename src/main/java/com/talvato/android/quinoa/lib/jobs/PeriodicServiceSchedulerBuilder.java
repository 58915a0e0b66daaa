/*
 * Static factory that builds a PeriodicServiceScheduler. It creates a ScheduledServiceManager and
 * a SurveyNotificationManager from the context when the caller passes null. It always wires in the
 * ConfigProvider and GeneralEventLogger singletons and a new SenseWorkScheduler.
 */
package com.talvato.android.quinoa.lib.jobs;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.surveys.SurveyValidator;

/**
 * Creates a {@link PeriodicServiceScheduler} with default dependencies where none are given.
 */
public final class PeriodicServiceSchedulerBuilder {

    /**
     * Private, so the class is used only through its static build methods.
     */
    private PeriodicServiceSchedulerBuilder() {

    }

    public static PeriodicServiceScheduler build(QuinoaContext context) {
        // Passes null for both managers, so both defaults are built from the context.
        return build(context, null, null);
    }

    public static PeriodicServiceScheduler build(QuinoaContext context,
                                                 ScheduledServiceManager serviceManager,
                                                 SurveyNotificationManager notificationManager) {
        if (serviceManager == null) {
            serviceManager = new ScheduledServiceManager(context, new TimeHelper());
        }

        if (notificationManager == null) {
            notificationManager = new SurveyNotificationManager(context, new SurveyValidator());
        }

        return new PeriodicServiceScheduler(serviceManager, notificationManager,
                ConfigProvider.INSTANCE,
                new SenseWorkScheduler(context, GeneralEventLogger.INSTANCE));
    }
}
