/*
 * Turns gathering on by enabling all periodic services, then starting the visit detector with the
 * stored sensor config settings, then running the advertising info check.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.users.AdvertisingInfoChecker;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

/**
 * Enables gathering by rescheduling periodic services, starting the visit detector and checking advertising info.
 */
class SdkStartTask {
    private VisitDetectorController visitDetectorController;
    private PeriodicServiceScheduler periodicServiceScheduler;
    private SensorConfigSettings sensorConfigSettings;
    private AdvertisingInfoChecker advertisingInfoChecker;

    /**
     * Stores the collaborators as given without null checks, so a null argument fails only later,
     * when enableGathering or rescheduleServices calls it.
     */
    SdkStartTask(PeriodicServiceScheduler periodicServiceScheduler, VisitDetectorController visitDetectorController,
                 SensorConfigSettings sensorConfigSettings, AdvertisingInfoChecker advertisingInfoChecker) {
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.visitDetectorController = visitDetectorController;
        this.sensorConfigSettings = sensorConfigSettings;
        this.advertisingInfoChecker = advertisingInfoChecker;
    }

    void enableGathering() {
        rescheduleServices();
        visitDetectorController.startVisitDetector(sensorConfigSettings);
        advertisingInfoChecker.checkAdInfo();
    }

    /**
     * Callable on its own to re-enable scheduled services without restarting the visit detector or
     * repeating the advertising check.
     */
    void rescheduleServices() {
        periodicServiceScheduler.enableAll();
    }
}
