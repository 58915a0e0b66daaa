/*
 * Schedules the library's background workers through SenseWorkScheduler, either as one-time
 * "instant" runs or as periodic work. Each periodic interval is in seconds. It is read from
 * ConfigProvider under the worker's config type (usually the "interval" key), with a built-in
 * default when the key is absent. The schedule* and enableAll paths pass replaceExisting false.
 * updateAlarms compares the stored intervals with those in an incoming ConfigUpdate and
 * re-enqueues with replaceExisting true only when a value changed. cancelAll cancels every worker
 * tag used here, then clears ScheduledServiceManager, the only use of that dependency.
 */
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadWorker;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigUpdate;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingWorker;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingWorker;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierWorker;
import com.talvato.android.quinoa.lib.surveys.NotificationEventUploaderWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyAvailabilityNotificationRefresherWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyNotification;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorWorker;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorWorker;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorWorker;

public class PeriodicServiceScheduler {
    /**
     * Default periodic intervals in seconds: 3600 is one hour, 172800 is 48 hours, 43200 is 12
     * hours, 28800 is 8 hours, 86400 is 24 hours and 900 is 15 minutes.
     */
    static final long DEFAULT_HEARTBEAT_INTERVAL_SECS = 3600;
    static final long DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS = 172800;
    static final long DEFAULT_CONFIG_UPDATE_INTERVAL_S = 43200;
    static final long DEFAULT_EVENT_UPLOAD_INTERVAL_S = 28800;
    static final long DEFAULT_VISIT_ANNOTATION_INTERVAL_S = 28800;
    static final long DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S = 86400;
    static final long DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S = 900;
    /**
     * Sentinel meaning "no interval". getDefaultInterval returns it for types it does not handle,
     * and the getNew* readers use it as their fallback. Each caller checks for it before
     * enqueuing, so -1 is never scheduled.
     */
    static final long UNAVAILABLE_INTERVAL = -1;
    static final long DEFAULT_ERROR_UPLOAD_INTERVAL_S = 86400;
    static final long DEVICE_CHARGING_CHECKER_INTERVAL_SECS = 3600;
    static final long FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS = 3600;
    /**
     * 24 * 60 * 60 = 86400 seconds; the int is widened to long when passed to
     * enableLocationPermissionCheck.
     */
    public static final int DEFAULT_LOCATION_PERMISSION_CHECK_INTERVAL = 24 * 60 * 60;
    /**
     * In hours, not seconds; it is converted with TimeConstants.HOUR.asSeconds before scheduling.
     */
    public static final int DEFAULT_REFRESH_INTERVAL_HOURS = 48;

    private static final Tracer TRACER = new Tracer(PeriodicServiceScheduler.class.getSimpleName());

    /**
     * Used only by cancelAll, to clear its stored info after the workers are cancelled.
     */
    private final ScheduledServiceManager scheduledServiceManager;
    private final SurveyNotificationManager notificationManager;
    private final ConfigProvider configProvider;
    /**
     * Every enqueue and cancel in this class goes through this scheduler, keyed by worker tag.
     */
    private final SenseWorkScheduler senseWorkScheduler;

    public PeriodicServiceScheduler(ScheduledServiceManager serviceManager,
                                    SurveyNotificationManager notificationManager,
                                    ConfigProvider configProvider,
                                    SenseWorkScheduler senseWorkScheduler) {
        this.scheduledServiceManager = serviceManager;
        this.notificationManager = notificationManager;
        this.configProvider = configProvider;
        this.senseWorkScheduler = senseWorkScheduler;
    }

    /**
     * One-time requests here pass 0 as the interval, and schedule them with scheduleOneTimeWork
     * instead of schedulePeriodicWork. The four coordinates always go into the worker's input
     * data.
     */
    public void triggerInstantPersonalizedPlacesIdentification(boolean isTriggeredByUser,
                                                               boolean verificationDbWriteEnabled,
                                                               double homeLat, double homeLng,
                                                               double workLat, double workLng) {
        Data.Builder inputBuilder = new Data.Builder()
                .putDouble("extra_home_latitude", homeLat)
                .putDouble("extra_home_longitude", homeLng)
                .putDouble("extra_work_latitude", workLat)
                .putDouble("extra_work_longitude", workLng);
        // The verification flag is put only when true, so a worker started with both arguments
        // false finds no such key at all.
        if (isTriggeredByUser || verificationDbWriteEnabled) {
            inputBuilder.putBoolean("data_collection_verification_extra", true);
        }

        // Arguments are tag, interval, worker class, constraints, input data and replaceExisting;
        // the run waits for a connected network.
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                PersonalizedPlacesIdentifierWorker.TAG,
                0,
                PersonalizedPlacesIdentifierWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                inputBuilder.build(),
                false);

        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    /**
     * Constraints.NONE, unlike most workers here, so the heartbeat does not wait for network.
     */
    public void triggerInstantHeartbeat() {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                HeartbeatWorker.TAG,
                0,
                HeartbeatWorker.class,
                Constraints.NONE,
                Data.EMPTY,
                false);

        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    public void triggerInstantConfigDownloading(boolean isTriggeredByUser, TestingFeatureType type) {
        // Unlike the other triggers, the verification flag is always written here, as true or
        // false.
        Data.Builder inputBuilder = new Data.Builder()
                .putBoolean("data_collection_verification_extra", isTriggeredByUser);
        // The testing feature id is added only when a type is given; a null type leaves the key
        // out.
        if (type != null) {
            inputBuilder.putString("extra_testing_feature", type.getId());
        }

        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                ConfigDownloadWorker.TAG,
                0,
                ConfigDownloadWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                inputBuilder.build(),
                false);

        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    /**
     * Triggers instant event uploading
     * @param isTriggeredByUser is upload triggered by the user
     * @param ignoreRestrictions whether to ignore the restrictions and force upload of events
     */
    public void triggerInstantEventUploading(boolean isTriggeredByUser, boolean ignoreRestrictions) {
        // Each flag is added only when its argument is true; with both false the worker receives
        // empty input.
        Data.Builder inputBuilder = new Data.Builder();
        if (isTriggeredByUser) {
            inputBuilder.putBoolean("data_collection_verification_extra", true);
        }

        if (ignoreRestrictions) {
            inputBuilder.putBoolean("data_collection_force_upload_extra", true);
        }

        // The tag is the literal "EventUploadingWorker", not a TAG constant. enableEventUploading
        // and cancelAllWorkers use the same literal, and all three must stay identical for
        // cancellation to reach this work.
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                "EventUploadingWorker",
                0,
                EventUploadingWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                inputBuilder.build(),
                false);

        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    public void triggerInstantVisitAnnotating(boolean isTriggeredByUser) {
        Data.Builder inputBuilder = new Data.Builder();
        if (isTriggeredByUser) {
            inputBuilder.putBoolean("data_collection_verification_extra", true);
        }

        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                VisitAnnotatorWorker.TAG,
                0,
                VisitAnnotatorWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                inputBuilder.build(),
                false);

        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    /**
     * Runs with no input data, only a network constraint.
     */
    public void triggerInstantNotificationAvailabilityChecking() {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                SurveyAvailabilityNotificationRefresherWorker.TAG,
                0,
                SurveyAvailabilityNotificationRefresherWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                false);
        senseWorkScheduler.scheduleOneTimeWork(senseWorkRequest);
    }

    public boolean isNotificationRefreshIntervalSet() {
        // -1 is the "absent" fallback, so a configured value of -1 is indistinguishable from no
        // value.
        int refreshIntervalHours = configProvider.getGeneralConfigValue(
                GeneralConfigType.NOTIFICATION, "refreshIntervalHours", -1);

        return -1 != refreshIntervalHours;
    }

    public boolean isNotificationSettingsIntervalSet() {
        // Passes -1 as the fallback and treats getting it back as "no interval stored in the
        // notification settings".
        return -1L != notificationManager.getInterval(-1L);
    }

    /**
     * The interval comes from the ERROR_UPLOADING "interval" key, or is 86400 s when that key is
     * absent.
     */
    public void scheduleErrorUploading() {
        enableErrorUploading(getCurrentInterval(GeneralConfigType.ERROR_UPLOADING,
                        DEFAULT_ERROR_UPLOAD_INTERVAL_S),
                false);
    }

    /**
     * This detector and the next two use fixed intervals, not config. updateAlarm does not cover
     * them, so a config update never reschedules them.
     */
    public void scheduleChargingDetector() {
        enableDeviceChargingDetector(DEVICE_CHARGING_CHECKER_INTERVAL_SECS, false);
    }

    public void scheduleForegroundServiceDetector() {
        enableForegroundServiceDetector(FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS, false);
    }

    public void scheduleLocationPermissionCheck() {
        enableLocationPermissionCheck(DEFAULT_LOCATION_PERMISSION_CHECK_INTERVAL, false);
    }

    /**
     * Two steps. First, config-driven periodic workers whose interval changed are re-enqueued.
     * Then the notification availability refresher is enabled or cancelled.
     */
    public void updateAlarms(ConfigUpdate configUpdate) {
        SensorConfigSettings sensorConfig = configUpdate.getSensorConfigSettings();
        // NOTIFICATION here drives the notification event uploader (key
        // "surveyEventUploadIntervalS"), not the availability refresher handled below.
        updateAlarm(sensorConfig,
                GeneralConfigType.CONFIGURATION,
                GeneralConfigType.EVENT_UPLOAD,
                GeneralConfigType.HOME_DETERMINATION,
                GeneralConfigType.ERROR_UPLOADING,
                GeneralConfigType.HEARTBEAT,
                GeneralConfigType.VISIT_ANNOTATION,
                GeneralConfigType.NOTIFICATION);

        SurveyNotification notification = configUpdate.getNotification();
        // The check reads the currently stored config. The hours value, however, is read from the
        // update's settings, falling back to 48 hours when those settings lack it.
        if (isNotificationRefreshIntervalSet()) {
            int refreshIntervalHours = configProvider.getGeneralConfigValue(configUpdate.getSensorConfigSettings(),
                    GeneralConfigType.NOTIFICATION,
                    "refreshIntervalHours",
                    DEFAULT_REFRESH_INTERVAL_HOURS);

            enableNotificationAvailabilityRefresher(
                    TimeConstants.HOUR.asSeconds(refreshIntervalHours),
                    false);
        } else if (notification == null || notification.getInterval() == null) {
            cancelNotificationAvailabilityRefresher();
        } else {
            // Uses the notification's own interval, passed straight through as the periodic
            // interval, without replacing existing work.
            enableNotificationAvailabilityRefresher(notification.getInterval(), false);
        }
    }

    public void schedulePersonalizedPlacesIdentification() {
        // Uses the HOME_DETERMINATION config type, or 86400 s when unset.
        enablePersonalizedPlacesIdentifier(getCurrentInterval(
                GeneralConfigType.HOME_DETERMINATION,
                DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S),
                false);
    }

    public void scheduleVisitAnnotating() {
        enableVisitAnnotating(getCurrentInterval(GeneralConfigType.VISIT_ANNOTATION,
                DEFAULT_VISIT_ANNOTATION_INTERVAL_S),
                false);
    }

    public void scheduleConfigDownloading() {
        // Uses the CONFIGURATION type's "interval", or 43200 s (12 hours) when unset.
        enableConfigDownloading(getCurrentInterval(GeneralConfigType.CONFIGURATION,
                DEFAULT_CONFIG_UPDATE_INTERVAL_S),
                false);
    }

    public void scheduleHeartbeat() {
        enableHeartbeat(getCurrentInterval(GeneralConfigType.HEARTBEAT,
                DEFAULT_HEARTBEAT_INTERVAL_SECS),
                false);
    }

    public void scheduleEventUploading() {
        enableEventUploading(getCurrentInterval(GeneralConfigType.EVENT_UPLOAD,
                DEFAULT_EVENT_UPLOAD_INTERVAL_S),
                false);
    }

    /**
     * Configured hours take precedence. Otherwise the notification manager's interval is used,
     * defaulting to 900 s.
     */
    public void scheduleNotificationAvailabilityRefresher() {
        long refreshInterval;
        if (isNotificationRefreshIntervalSet()) {
            int refreshIntervalHours = configProvider.getGeneralConfigValue(
                    GeneralConfigType.NOTIFICATION, "refreshIntervalHours", DEFAULT_REFRESH_INTERVAL_HOURS);
            refreshInterval = TimeConstants.HOUR.asSeconds(refreshIntervalHours);
        } else {
            refreshInterval = notificationManager.getInterval(DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S);
        }

        // Scheduling happens only when the notification manager has its own interval stored. If it
        // has none, nothing is enqueued, even when config supplies refreshIntervalHours.
        if (isNotificationSettingsIntervalSet()) {
            enableNotificationAvailabilityRefresher(refreshInterval, false);
        }
    }

    public void scheduleNotificationUploading() {
        // Reads the NOTIFICATION "surveyEventUploadIntervalS" key, falling back to 172800 s (48
        // hours).
        enableNotificationUploading(getCurrentNotificationEventUploadInterval(
                DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS),
                false);
    }

    /**
     * Workers are cancelled first, then the service manager's info is cleared.
     */
    public void cancelAll() {
        cancelAllWorkers();

        scheduledServiceManager.clearAllInfo();
    }

    /**
     * Enqueues every periodic worker with replaceExisting false. The notification availability
     * refresher may still be skipped, per the condition in
     * scheduleNotificationAvailabilityRefresher.
     */
    public void enableAll() {
        scheduleHeartbeat();
        scheduleVisitAnnotating();
        scheduleEventUploading();
        scheduleConfigDownloading();
        scheduleErrorUploading();
        schedulePersonalizedPlacesIdentification();
        scheduleNotificationAvailabilityRefresher();
        scheduleNotificationUploading();
        scheduleForegroundServiceDetector();
        scheduleChargingDetector();
        scheduleLocationPermissionCheck();
    }

    public void cancelNotificationAvailabilityRefresher() {
        // Cancels by tag, so any work enqueued under this tag is cancelled, whichever path created
        // it.
        senseWorkScheduler.cancelWorkByTag(SurveyAvailabilityNotificationRefresherWorker.TAG);
    }

    /**
     * The private enable* helpers share one pattern: a periodic request with no input data.
     * schedule* callers pass replaceExisting false; updateAlarm passes true after an interval
     * change.
     */
    private void enablePersonalizedPlacesIdentifier(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                PersonalizedPlacesIdentifierWorker.TAG,
                interval,
                PersonalizedPlacesIdentifierWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableVisitAnnotating(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                VisitAnnotatorWorker.TAG,
                interval,
                VisitAnnotatorWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableConfigDownloading(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                ConfigDownloadWorker.TAG,
                interval,
                ConfigDownloadWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    /**
     * No constraints, matching the one-time heartbeat trigger.
     */
    private void enableHeartbeat(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                HeartbeatWorker.TAG,
                interval,
                HeartbeatWorker.class,
                Constraints.NONE,
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableEventUploading(long interval, boolean replaceExisting) {
        // Must use the same literal tag as triggerInstantEventUploading and cancelAllWorkers.
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                "EventUploadingWorker",
                interval,
                EventUploadingWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableErrorUploading(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                ErrorUploadingWorker.TAG,
                interval,
                ErrorUploadingWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    /**
     * The only worker here that requires the device to be charging rather than a network
     * connection.
     */
    private void enableDeviceChargingDetector(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                DeviceChargingDetectorWorker.TAG,
                interval,
                DeviceChargingDetectorWorker.class,
                new Constraints.Builder()
                        .setRequiresCharging(true)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    /**
     * No constraints, so it is not gated on network or charging.
     */
    private void enableForegroundServiceDetector(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                ForegroundServiceDetectorWorker.TAG,
                interval,
                ForegroundServiceDetectorWorker.class,
                Constraints.NONE,
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableLocationPermissionCheck(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                LocationPermissionCheckerWorker.TAG,
                interval,
                LocationPermissionCheckerWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    private void enableNotificationUploading(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                NotificationEventUploaderWorker.TAG,
                interval,
                NotificationEventUploaderWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    /**
     * Public because updateAlarms passes intervals from either config hours or a
     * SurveyNotification.
     */
    public void enableNotificationAvailabilityRefresher(long interval, boolean replaceExisting) {
        SenseWorkRequest senseWorkRequest = new SenseWorkRequest(
                SurveyAvailabilityNotificationRefresherWorker.TAG,
                interval,
                SurveyAvailabilityNotificationRefresherWorker.class,
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                Data.EMPTY,
                replaceExisting);

        senseWorkScheduler.schedulePeriodicWork(senseWorkRequest);
    }

    /**
     * For each given type, compares the stored interval with the one in the supplied settings.
     * Work is re-enqueued, replacing the existing request, only when the new value is present and
     * differs.
     */
    public void updateAlarm(SensorConfigSettings sensorConfigSettings, GeneralConfigType ... configTypes) {
        for (GeneralConfigType configType : configTypes) {
            long defaultInterval = getDefaultInterval(configType);
            // Types without a built-in default are skipped entirely.
            if (defaultInterval == UNAVAILABLE_INTERVAL) {
                continue;
            }

            // NOTIFICATION compares "surveyEventUploadIntervalS" instead of "interval", and
            // reschedules the notification event uploader.
            if (configType.equals(GeneralConfigType.NOTIFICATION)) {
                long currInterval = getCurrentNotificationEventUploadInterval(defaultInterval);
                long newInterval = getNewNotificationEventUploadInterval(sensorConfigSettings);

                // Example: stored value absent, so current is the 172800 default. A new value of
                // 86400 is re-enqueued; a new value of 172800, or a missing one (-1), changes
                // nothing.
                if (newInterval != UNAVAILABLE_INTERVAL && newInterval != currInterval) {
                    TRACER.trace("Updating Notification Event Upload Interval from " +
                            currInterval + " to " + newInterval);

                    enableNotificationUploading(newInterval, true);
                }

                continue;
            }

            // Same comparison for the other types. For example, HEARTBEAT stored as 3600 with 7200
            // in the update re-enqueues the heartbeat at 7200 with replaceExisting true.
            long currInterval = getCurrentInterval(configType, defaultInterval);
            long newInterval = getNewInterval(sensorConfigSettings, configType);

            if (newInterval != UNAVAILABLE_INTERVAL && newInterval != currInterval) {
                TRACER.trace("Updating " + configType + " interval from " +
                        currInterval + " to " + newInterval);
                // Every type getDefaultInterval accepts, except NOTIFICATION (handled above), has
                // a case here. The warning is reached only if a type gains a default without a
                // matching case.
                switch (configType) {
                    case CONFIGURATION:
                        enableConfigDownloading(newInterval, true);
                        break;
                    case EVENT_UPLOAD:
                        enableEventUploading(newInterval, true);
                        break;
                    case VISIT_ANNOTATION:
                        enableVisitAnnotating(newInterval, true);
                        break;
                    case HOME_DETERMINATION:
                        enablePersonalizedPlacesIdentifier(newInterval, true);
                        break;
                    case ERROR_UPLOADING:
                        enableErrorUploading(newInterval, true);
                        break;
                    case HEARTBEAT:
                        enableHeartbeat(newInterval, true);
                        break;
                    default:
                        TRACER.traceWarning("Undefined config type to update alarm for: " + configType);
                }
            }
        }
    }

    private long getDefaultInterval(GeneralConfigType configType) {
        // No default branch: any type not listed falls out of the switch and gets
        // UNAVAILABLE_INTERVAL.
        switch (configType) {
            case EVENT_UPLOAD:
                return DEFAULT_EVENT_UPLOAD_INTERVAL_S;
            case VISIT_ANNOTATION:
                return DEFAULT_VISIT_ANNOTATION_INTERVAL_S;
            case CONFIGURATION:
                return DEFAULT_CONFIG_UPDATE_INTERVAL_S;
            case HOME_DETERMINATION:
                return DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S;
            case ERROR_UPLOADING:
                return DEFAULT_ERROR_UPLOAD_INTERVAL_S;
            case HEARTBEAT:
                return DEFAULT_HEARTBEAT_INTERVAL_SECS;
            case NOTIFICATION:
                return DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS;
        }
        return UNAVAILABLE_INTERVAL;
    }

    private long getCurrentInterval(GeneralConfigType configType, long defaultValue) {
        // Reads the stored config, as opposed to getNewInterval, which reads the incoming
        // settings.
        return configProvider.getGeneralConfigValue(configType, "interval", defaultValue);
    }

    private long getCurrentNotificationEventUploadInterval(long defaultValue) {
        return configProvider.getGeneralConfigValue(
                GeneralConfigType.NOTIFICATION, "surveyEventUploadIntervalS", defaultValue);
    }

    private long getNewInterval(SensorConfigSettings sensorConfigSettings, GeneralConfigType configType) {
        // Returns -1 when the supplied settings lack the key, which updateAlarm treats as "leave
        // unchanged".
        return configProvider.getGeneralConfigValue(sensorConfigSettings,
                configType,
                "interval",
                UNAVAILABLE_INTERVAL);
    }

    private long getNewNotificationEventUploadInterval(SensorConfigSettings sensorConfigSettings) {
        return configProvider.getGeneralConfigValue(sensorConfigSettings,
                GeneralConfigType.NOTIFICATION,
                "surveyEventUploadIntervalS",
                UNAVAILABLE_INTERVAL);
    }

    /**
     * The list must include every tag this class enqueues, including the literal event-upload tag,
     * or cancelAll leaves that worker running.
     */
    private void cancelAllWorkers() {
        for (String workerTag : new String[] {
                "EventUploadingWorker",
                PersonalizedPlacesIdentifierWorker.TAG,
                HeartbeatWorker.TAG,
                ForegroundServiceDetectorWorker.TAG,
                DeviceChargingDetectorWorker.TAG,
                ConfigDownloadWorker.TAG,
                ErrorUploadingWorker.TAG,
                VisitAnnotatorWorker.TAG,
                NotificationEventUploaderWorker.TAG,
                SurveyAvailabilityNotificationRefresherWorker.TAG,
                LocationPermissionCheckerWorker.TAG
        }) {
            senseWorkScheduler.cancelWorkByTag(workerTag);
        }
    }
}
