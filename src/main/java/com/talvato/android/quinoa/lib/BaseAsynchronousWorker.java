/*
 * Runs a Sense360 WorkManager job as a ListenableWorker that reports its result through a future
 * rather than a return value. startWork gives the run a fresh id, starts the SDK, logs creation
 * and hands control to execute on a new thread. execute checks the service controller and either
 * calls the subclass's proceed or completes the run with failure. A subclass must finish by
 * calling setResult, which logs the outcome and completes the one future WorkManager is waiting
 * on. The lifecycle records from logRecord and logResultRecord all carry the work id and the
 * per-run id, so the records of one run can be grouped.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint("RestrictedApi")
public abstract class BaseAsynchronousWorker extends ListenableWorker {

    public static final String BACKGROUND_WORKER_TAG = "sense360_background_worker";
    public static final String FOREGROUND_WORKER_TAG = "sense360_foreground_worker";

    protected final Tracer tracer = new Tracer(getClass().getSimpleName());
    /**
     * Created once per worker and returned by startWork. Only setResult completes it, so every
     * path through proceed must end in setResult, or the returned future is never completed.
     */
    private final androidx.work.impl.utils.futures.SettableFuture<ListenableWorker.Result> settableFuture;
    protected WorkerParameters workerParameters;
    private SdkManager sdkManager;
    /**
     * Set by startWork to a new UUID string on each run. Lifecycle records read it from here.
     */
    private String workRunId;

    public BaseAsynchronousWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
        settableFuture = androidx.work.impl.utils.futures.SettableFuture.create();
    }

    /**
     * Builds the extras shared by lifecycle events and logs them without a location. A failure
     * anywhere, including inside the logger, is only written to Logcat, so logging cannot break
     * the run or change its result.
     */
    private void logRecord(EventTypes eventType, String method, String errorMessage) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "WorkManager");
            extras.put("work_run_id", getWorkRunId());
            extras.put("workId", getWorkId());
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
    androidx.work.impl.utils.futures.SettableFuture<ListenableWorker.Result> createSettableFuture() {
        return androidx.work.impl.utils.futures.SettableFuture.create();
    }

    /**
     * Runs on the thread started by startWork. The location-permission checker worker is let
     * through even when the service is unavailable; any other worker is skipped with a failure
     * result. An exception, including one thrown out of proceed, is logged and turned into
     * failure, so the future is still completed.
     */
    void execute() {
        try {
            ServiceController serviceController = getServiceController(getQuinoaContext());
            if (serviceController.serviceIsAvailableForRunning() || getWorkerTags().contains(LocationPermissionCheckerWorker.TAG)) {
                proceed();
            } else {
                logRecord(EventTypes.WORKER_SKIP, "startWork", null);
                tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                setResult(ListenableWorker.Result.failure());
            }
        } catch (Exception e) {
            logRecord(EventTypes.WORKER_ERROR, "startWork", e.getMessage());
            tracer.traceError(e);
            setResult(ListenableWorker.Result.failure());
        }
    }

    @VisibleForTesting
    String generateWorkRunId() {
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

    /**
     * Built lazily on first use and cached for the life of this worker instance.
     */
    @VisibleForTesting
    public SdkManager getSdkManager() {
        if (sdkManager == null) {
            sdkManager = new SdkManager(getQuinoaContext());
        }
        return sdkManager;
    }

    public ServiceController getServiceController(QuinoaContext quinoaContext) {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    @VisibleForTesting
    String getWorkId() {
        return workerParameters.getId().toString();
    }

    @VisibleForTesting
    String getWorkRunId() {
        return workRunId;
    }

    @VisibleForTesting
    Set<String> getWorkerTags() {
        return getTags();
    }

    @VisibleForTesting
    public void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    /**
     * Returns null when ConfigProvider has no status result yet, so callers must handle a missing
     * config.
     */
    public SensorConfigSettings loadConfig() {
        SensorConfigSettings result = null;
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        if (configSettingsStatusResult != null) {
            result = configSettingsStatusResult.getSensorConfigSettings();
        }

        return result;
    }

    public void logInterval(EventTypes eventType, String service, String workerType) {
        // The interval is read and logged before saveRealServiceStartTime records this start, so
        // the logged value is measured from the earlier recorded start.
        long interval = getSdkManager().getRealServiceStartInterval(service);
        tracer.trace("Elapsed time since last " + service + " service start: " + interval);
        GeneralEventLogger.INSTANCE.logNoLoc(eventType,
                service,
                workerType, "" + interval);
        getSdkManager().saveRealServiceStartTime(service);
    }

    /**
     * Separate from logRecord because it adds the success flag and reports under the doWork method
     * name as a WORKER_RESULT event.
     */
    void logResultRecord(boolean success) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "WorkManager");
            extras.put("workId", getWorkId());
            extras.put("work_run_id", getWorkRunId());
            extras.put("error_message", null);
            extras.put("success", Boolean.toString(success));

            getGeneralEventLogger().logNoLoc(EventTypes.WORKER_RESULT,
                    getClass(),
                    "doWork",
                    extras);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    protected abstract void proceed();

    /**
     * Must be used by implementing Worker when processing is complete.
     *
     * @param result The result of the worker
     */
    @VisibleForTesting
    public void setResult(ListenableWorker.Result result) {
        // Success is decided from the text of the Result's toString. Only a result whose string
        // begins with "Success" logs true; failure and any other result log false.
        logResultRecord(result.toString().startsWith("Success"));
        logRecord(EventTypes.WORKER_FINISH, "setResult", null);
        // The future is completed last, after both records are written. SettableFuture ignores a
        // later set, so a repeated call only adds log records.
        settableFuture.set(result);
    }

    @NonNull
    @Override
    public com.google.common.util.concurrent.ListenableFuture<ListenableWorker.Result> startWork() {
        // A new run id is made before anything is logged, so the create record and every later
        // record of this run share it.
        workRunId = generateWorkRunId();
        try {
            initSense360();

            logRecord(EventTypes.WORKER_CREATE, "startWork", null);

            // startWork returns the future at once, and the work itself runs on a new thread. If
            // init or logging throws first, that thread is never started and the future is
            // completed with failure below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }).start();
        } catch (Exception e) {
            tracer.traceError(e);
            setResult(ListenableWorker.Result.failure());
        }
        return settableFuture;
    }
}
