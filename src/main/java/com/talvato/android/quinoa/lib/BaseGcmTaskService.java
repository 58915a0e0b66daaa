/*
 * Wraps each Sense360 GCM Network Manager task run with SDK startup, an availability check and
 * lifecycle event logging. Scheduled runs arrive through onRunTask, which holds the service's lock
 * while it assigns a run id, checks the service controller and calls the subclass's runTask. An
 * intent with the instant-run action instead goes through onStartCommand to a WorkerAsyncTask.
 * That task takes the same lock, builds TaskParams from the class's simple name and the intent
 * extras, and stops its own start id when done. onInitializeTasks lets the subclass set its tasks
 * up again only while the service is available to run.
 */
package com.talvato.android.quinoa.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseGcmTaskService extends GcmTaskService {

    public static final String ACTION_INSTANT_RUN = "action_instant_run";

    protected final Tracer tracer = new Tracer(getClass().getSimpleName());
    private SdkManager sdkManager;
    /**
     * Replaced under the service lock at the start of each onRunTask. The instant-run path neither
     * sets nor reads it.
     */
    private String jobRunId;

    /**
     * Takes the run id as an argument rather than reading the field. Any failure while logging
     * goes only to Logcat, so a broken logger never aborts a task run.
     */
    private void logRecord(EventTypes eventType, String method, String jobRunId, String errorMessage) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "GcmTask");
            extras.put("job_run_id", jobRunId);
            extras.put("error_message", errorMessage);

            getGeneralEventLogger().logNoLoc(eventType,
                    getClass(),
                    method,
                    extras);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    @VisibleForTesting
    public abstract void destroyTask();

    @VisibleForTesting
    String generateJobId() {
        return UUID.randomUUID().toString();
    }

    @VisibleForTesting
    public GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    @VisibleForTesting
    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    @VisibleForTesting
    public SdkManager getSdkManager() {
        // Built lazily on first use and cached for the life of this service instance.
        if (sdkManager == null) {
            sdkManager = new SdkManager(getQuinoaContext());
        }
        return sdkManager;
    }

    @VisibleForTesting
    ServiceController getServiceController(QuinoaContext quinoaContext) {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    @VisibleForTesting
    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    @VisibleForTesting
    public abstract void initializeTask(QuinoaContext quinoaContext);

    public void logInterval(EventTypes eventType, String service, String jobType) {
        // The interval is read and logged before this start is saved, so it is measured from the
        // previously recorded start.
        long interval = getSdkManager().getRealServiceStartInterval(service);
        tracer.trace("Elapsed time since last " + service + " service start: " + interval);
        GeneralEventLogger.INSTANCE.logNoLoc(eventType,
                service,
                jobType, "" + interval);
        getSdkManager().saveRealServiceStartTime(service);
    }

    /**
     * Reads the jobRunId field. It is called from inside onRunTask's lock, right after runTask, so
     * it logs the current run's id.
     */
    void logResultRecord(boolean success) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "GcmTask");
            extras.put("job_run_id", jobRunId);
            extras.put("error_message", null);
            extras.put("success", Boolean.toString(success));

            getGeneralEventLogger().logNoLoc(EventTypes.SERVICE_RESULT,
                    getClass(),
                    "onRunTask",
                    extras);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Startup failures are only traced, so the service is still created and later calls can
        // run their own checks.
        try {
            initSense360();
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    public void onDestroy() {
        // super.onDestroy is in finally, so platform teardown happens even when the subclass's
        // destroyTask throws.
        try {
            destroyTask();
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onInitializeTasks() {
        // GcmNetworkManager calls this when scheduled tasks must be set up again. A failure is
        // only traced, so the service keeps running without rescheduled tasks.
        super.onInitializeTasks();
        try {
            // Note: Only initialize the task if the Sense360 service is currently set to be on
            QuinoaContext quinoaContext = getQuinoaContext();
            boolean isServiceAvailableForRunning = getServiceController(quinoaContext).serviceIsAvailableForRunning();
            if (isServiceAvailableForRunning) {
                tracer.trace("Reinitializing task: Sense360 service is available for running");
                initializeTask(quinoaContext);
            } else {
                tracer.trace("NOT reinitializing task: Sense360 service is NOT available for running.");
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Stays RESULT_FAILURE unless runTask returns. A skipped run or an exception therefore
        // reports failure to GcmNetworkManager.
        int result = GcmNetworkManager.RESULT_FAILURE;
        try {
            tracer.trace("onRunTask");
            // This lock is the same one WorkerAsyncTask takes on this service instance, so
            // scheduled and instant runs never overlap. It also keeps jobRunId fixed while this
            // run logs with it.
            synchronized (this) {
                jobRunId = generateJobId();
                logRecord(EventTypes.SERVICE_START, "onRunTask", jobRunId, null);
                ServiceController serviceController = getServiceController(getQuinoaContext());

                // Check if service is available to run or if this is the device info and SDK state task, which
                // runs regardless of service availability.
                if (serviceController.serviceIsAvailableForRunning() ||
                        taskParams.getTag().contains("LogDeviceInfoAndCheckSdkState")) {
                    result = runTask(taskParams);
                    // Logs true only for RESULT_SUCCESS; any other code, such as
                    // RESULT_RESCHEDULE, logs false.
                    logResultRecord(result == GcmNetworkManager.RESULT_SUCCESS);
                    logRecord(EventTypes.SERVICE_FINISH, "onRunTask", jobRunId, null);
                } else {
                    logRecord(EventTypes.SERVICE_SKIP, "onRunTask", jobRunId, null);
                    tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                }
            }
        } catch (Exception e) {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, e.getMessage());
            tracer.traceError(e);
        } catch (IncompatibleClassChangeError e) {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, e.getMessage());
            tracer.traceError(new Exception(e));
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to act on, so this start id is stopped at once and not
        // restarted.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // Instant runs skip GcmTaskService's own handling. The work is queued on an AsyncTask, and
        // START_NOT_STICKY keeps the system from recreating the service just for this start if it
        // is killed.
        if (ACTION_INSTANT_RUN.equals(action)) {
            runOnWorkerThread(intent.getExtras(), startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the runTask method on a background thread.
     *
     * @param bundle  The bundle passed through to the runTask method
     * @param startId The startId of the task which should be provided to stopSelf() to indicate what version of the task has stopped after it finishes
     */
    @VisibleForTesting
    void runOnWorkerThread(Bundle bundle, int startId) {
        // Instant runs use the concrete class's simple name as their task tag, paired with the
        // intent's extras as the bundle.
        String tag = getClass().getSimpleName();
        WorkerAsyncTask workerAsyncTask = new WorkerAsyncTask(bundle, startId, tag, this);
        // AsyncTask.execute uses the default serial executor, so instant runs queue one after
        // another.
        workerAsyncTask.execute();
    }

    @VisibleForTesting
    public abstract int runTask(TaskParams taskParams);

    @VisibleForTesting
    void setJobRunIdForTesting(String jobRunId) {
        this.jobRunId = jobRunId;
    }

    /**
     * Static with only a weak reference to the service, so a queued task does not keep a destroyed
     * service from being collected.
     */
    private static class WorkerAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Tracer tracer = new Tracer(getClass().getSimpleName());
        private final Bundle bundle;
        private final int startId;
        private final String tag;
        private final WeakReference<BaseGcmTaskService> baseGcmTaskServiceRef;

        WorkerAsyncTask(Bundle bundle, int startId, String tag, BaseGcmTaskService baseGcmTaskService) {
            this.bundle = bundle;
            this.startId = startId;
            this.tag = tag;
            baseGcmTaskServiceRef = new WeakReference<>(baseGcmTaskService);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BaseGcmTaskService baseGcmTaskService = baseGcmTaskServiceRef.get();
            // A service already destroyed and collected has nothing left to run or stop.
            if (baseGcmTaskService == null) {
                return null;
            }
            try {
                // Same lock as onRunTask. This path creates no run id, writes no lifecycle records
                // and has no exemption for the device info task.
                synchronized (baseGcmTaskService) {
                    ServiceController serviceController = baseGcmTaskService.getServiceController(baseGcmTaskService.getQuinoaContext());
                    if (serviceController.serviceIsAvailableForRunning()) {
                        TaskParams taskParams = new TaskParams(tag, bundle);
                        // The result code of runTask is not used on this path.
                        baseGcmTaskService.runTask(taskParams);
                    } else {
                        tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                    }
                }
            } catch (Exception e) {
                tracer.traceError(e);
            } catch (IncompatibleClassChangeError e) {
                tracer.traceError(new Exception(e));
            } finally {
                // stopSelf with this start id only stops the service if no later start has
                // arrived, so one finished instant run does not cut off another start.
                baseGcmTaskService.stopSelf(startId);
            }

            return null;
        }
    }
}
