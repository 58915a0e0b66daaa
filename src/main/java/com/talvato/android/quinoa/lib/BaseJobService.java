/*
 * Wraps a subclass's doWork in a Sense360 JobScheduler job, adding SDK startup, an availability
 * check, optional self-rescheduling and lifecycle event logging. onStartJob assigns a run id, logs
 * the start and runs execute on a new thread, returning true so the system keeps the job active
 * until jobFinished is called. execute either skips with jobFinished or, when the legacy scheduler
 * API is in use, reschedules the job before calling doWork. execute calls jobFinished itself only
 * on skip or error, so after a normal doWork, finishing the job is left to the subclass. onStopJob
 * logs the stop and lets stopWork decide whether the job should be retried.
 */
package com.talvato.android.quinoa.lib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.SenseJobScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseJobService extends JobService {

    protected final Tracer tracer = new Tracer(getClass().getSimpleName());
    private SdkManager sdkManager;
    /**
     * Set on the main thread in onStartJob and read by execute on the worker thread, plus by
     * onStopJob.
     */
    private String jobRunId;

    private void logRecord(EventTypes eventType, String method, String jobRunId, String errorMessage) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "JobService");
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
    public PeriodicServiceScheduler createPeriodicServiceScheduler() {
        return PeriodicServiceSchedulerBuilder.build(getQuinoaContext());
    }

    @VisibleForTesting
    protected abstract void doWork(JobParameters params);

    @VisibleForTesting
    void execute(JobParameters params) {
        try {
            ServiceController serviceController = getServiceController(getQuinoaContext());
            // A job whose extras hold the LogDeviceInfoAndCheckSdkState key runs even when the
            // service is unavailable. A skipped job is finished with no reschedule request.
            if (!serviceController.serviceIsAvailableForRunning() && !params.getExtras().containsKey("LogDeviceInfoAndCheckSdkState")) {
                logRecord(EventTypes.SERVICE_SKIP, "execute", jobRunId, null);
                jobFinished(params, false);
                tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
            } else {
                SenseJobScheduler senseJobScheduler = SenseJobScheduler.buildForPeriodicServices(getQuinoaContext());
                // With the legacy JobScheduler API the next run is scheduled before doWork, so a
                // doWork that throws does not stop later runs.
                if (senseJobScheduler.shouldUseLegacyJobSchedulerApi()) {
                    rescheduleSelf(params);
                }

                doWork(params);
                logRecord(EventTypes.SERVICE_FINISH, "execute", jobRunId, null);
            }
        } catch (IncompatibleClassChangeError e) {
            logRecord(EventTypes.SERVICE_ERROR, "execute", jobRunId, e.getMessage());
            tracer.traceError(new Exception(e));
            jobFinished(params, false);
        } catch (Exception e) {
            logRecord(EventTypes.SERVICE_ERROR, "execute", jobRunId, e.getMessage());
            tracer.traceError(e);
            jobFinished(params, false);
        }
    }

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
        if (sdkManager == null) {
            // Built lazily on first use and cached for the life of this service instance.
            sdkManager = new SdkManager(getQuinoaContext());
        }
        return sdkManager;
    }

    public ServiceController getServiceController(QuinoaContext quinoaContext) {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    @VisibleForTesting
    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    public SensorConfigSettings loadConfig() {
        SensorConfigSettings result = null;
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        if (configSettingsStatusResult != null) {
            result = configSettingsStatusResult.getSensorConfigSettings();
        }

        return result;
    }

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

    public void logResultRecord(boolean success) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("job_type", "JobService");
            extras.put("job_run_id", jobRunId);
            extras.put("error_message", null);
            extras.put("success", Boolean.toString(success));

            getGeneralEventLogger().logNoLoc(EventTypes.SERVICE_RESULT,
                    getClass(),
                    "doWork",
                    extras);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            initSense360();
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        tracer.trace("onStartJob");
        // true tells JobScheduler the work continues on another thread. false is returned only if
        // starting that thread throws, since logRecord handles its own failures.
        boolean isRunning = true;
        try {
            jobRunId = generateJobId();
            logRecord(EventTypes.SERVICE_START, "onStartJob", jobRunId, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute(params);
                }
            }).start();
        } catch (Exception e) {
            isRunning = false;
            logRecord(EventTypes.SERVICE_ERROR, "onStartJob", jobRunId, e.getMessage());
            tracer.traceError(e);
        }

        return isRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        tracer.trace("onStopJob");
        try {
            logRecord(EventTypes.SERVICE_DESTROY, "onStopJob", jobRunId, null);
            // The subclass's answer is the reschedule decision passed back to JobScheduler. A
            // failure falls through to false, meaning no retry.
            return stopWork(params);
        } catch (Exception e) {
            logRecord(EventTypes.SERVICE_ERROR, "onStopJob", jobRunId, e.getMessage());
            tracer.traceError(e);
        }

        return false;
    }

    @VisibleForTesting
    protected abstract void rescheduleSelf(JobParameters params);

    @VisibleForTesting
    void setJobRunIdForTesting(String jobRunId) {
        this.jobRunId = jobRunId;
    }

    @VisibleForTesting
    protected abstract boolean stopWork(JobParameters params);
}
