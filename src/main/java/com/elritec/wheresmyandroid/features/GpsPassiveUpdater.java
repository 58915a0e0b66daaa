/*
 * Runs a periodic, persisted JobScheduler job that uploads the stored passive location history.
 * scheduleJob checks the passive flag, Commander registration, Elite and SDK level, then schedules
 * the job at passiveInterval under a fixed id. onStartJob repeats the first three checks, loads
 * the history into LocationRecord objects and starts UploadTask on a background thread, returning
 * true so the job stays open. When the task finishes, onPostExecute calls handleUploadResult,
 * which clears the history on code 100 and ends the job with jobFinished. appContext and jobParams
 * are set in onStartJob and read later by the task and the result handler.
 */
package com.elritec.wheresmyandroid.features;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.elritec.wheresmyandroid.Analytics;
import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.telmevio.commander.CommanderUtil;
import com.telmevio.commander.report.LocationRecord;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job that periodically uploads the stored passive location history to Commander.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GpsPassiveUpdater extends JobService {

    /**
     * Set in onStartJob; UploadTask reads it through its weak reference, and doInBackground
     * returns -1 if it is still null.
     */
    private Context appContext;
    /**
     * Kept so onStopJob can cancel the running upload.
     */
    UploadTask uploadTask;
    /**
     * Needed by handleUploadResult to call jobFinished for this run.
     */
    private JobParameters jobParams;

    /**
     * Sends one request per valid record, one after another, and stops at the first response that
     * is not a success with code 100. It returns -1 when the service is gone, -2 on a JSON error,
     * and otherwise the last code received.
     */
    private static class UploadTask extends AsyncTask<LocationRecord, Void, Integer> {

        /**
         * Weak, so the task does not keep the service alive; if the service has been collected, no
         * result is handled.
         */
        private WeakReference<GpsPassiveUpdater> updaterRef;
        private String userId, auth, deviceId;

        private UploadTask(GpsPassiveUpdater updater, String userId, String auth, String deviceId) {
            updaterRef = new WeakReference<>(updater);
            this.userId = userId;
            this.auth = auth;
            this.deviceId = deviceId;
        }

        @Override
        protected Integer doInBackground(LocationRecord... records) {
            int lastCode = -1;
            Context context = null;
            GpsPassiveUpdater updater = updaterRef.get();
            if(updater != null) {
                context = updater.appContext;
            }

            if (context == null) { return lastCode; }

            // Succeeds unless an upload below fails
            lastCode = 100;

            // For three records where the second gets code 200, the loop breaks, the third is not
            // sent and 200 is returned. The history is then kept, so the first record is sent
            // again on the next run.
            for(LocationRecord record : records) {
                // Invalid records are skipped; if every record is invalid the result stays 100 and
                // the history is cleared.
                if(record.isValid()) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("action", "uploadLocation");
                        params.put("userId", userId);
                        params.put("auth", auth);
                        params.put("deviceId", deviceId);

                        if(record.isValid()) {
                            params.put("location", record.toString());
                        }
                    } catch ( JSONException e) {
                        lastCode = -2;
                        return lastCode;
                    }

                    JSONObject result = HTTPRequestService
                            .requestWithRetries(context, HTTPRequestService.parseUrl("https://wmdcommander.appspot.com/mobile_upload"), params, 1);

                    // optBoolean gives false and optInt gives 0 when a key is missing, so a reply
                    // without a code yields 0, which handleUploadResult treats as a failure and
                    // retries.
                    if( result.optBoolean("success") == true ) {
                        if(result.optInt("code") == 100) {
                            lastCode = 100;
                        } else {
                            lastCode = result.optInt("code");
                            break;
                        }
                    } else {
                        lastCode = result.optInt("code");
                        break;
                    }
                }
            }

            return lastCode;
        }

        /**
         * After cancel, onPostExecute is not called, so handleUploadResult and jobFinished do not
         * run; rescheduling then depends on onStopJob returning true.
         */
        @Override
        protected void onCancelled(Integer code) {
            super.onCancelled(code);
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Runs on the main thread once doInBackground returns.
            GpsPassiveUpdater updater = updaterRef.get();
            if(updater != null) {
                updater.handleUploadResult(code);
            }
        }
    }

    /**
     * Maps the task result to the job outcome. A negative code reschedules without a message. Code
     * 100 clears the history, shows success and finishes without rescheduling. Any other code, for
     * example 0 or 200, shows "Err Code: PL-" plus the code and reschedules.
     */
    private void handleUploadResult(int code) {
        if (code < 0) {
            // Retry job
            jobFinished(jobParams, true);
        } else if (code == 100) {
            WheresMyAndroidUtils.LocationUtils.clearLocationHistory(appContext);
            AppUtils.showMessage(appContext, "Passive location - Location uploaded.");
            jobFinished(jobParams, false);
        } else {
            AppUtils.showMessage(appContext, "Passive location - Unable to upload.");
            AppUtils.showMessage(appContext, "Err Code: PL-"+code);
            jobFinished(jobParams, true);
        }
    }

    /**
     * Schedule the job that performs a periodic upload of location history
     */
    public static void scheduleJob(Context context) {
        DebugLog.logDebugPersisted(context, "GpsPassiveUpdater", "--scheduleJob--");
        SharedPreferences settings = AppUtils.getPreferences(context);

        if(settings.getBoolean("passiveEnable", FlagConstants.passiveEnabledDefault) != true) {
            DebugLog.logWarning(context, "GpsPassiveUpdater", "Passive location is disabled");
            return;
        }

        if(CommanderUtil.isRegistered(context) == false) {
            DebugLog.logError(context, "GpsPassiveUpdater", "Not linked to Commander.", null);
            return;
        }

        if(BillingUtil.isElite(context) != true) {
            DebugLog.logError(context, "GpsPassiveUpdater", "Don't have Elite.", null);
            return;
        }

        // JobScheduler exists from API 21, so older devices return here without scheduling.
        if(Build.VERSION.SDK_INT < 21) {
            DebugLog.logError(context, "GpsPassiveUpdater", "Android SDK too old. " + Build.VERSION.SDK_INT, null);
            return;
        }

        // On newer platforms JobScheduler raises a periodic interval below its 15-minute minimum
        // to that minimum.
        long jobInterval = AppUtils.getSettings(context).getLong("passiveInterval", AlarmManager.INTERVAL_DAY);
        ComponentName serviceName = new ComponentName(context, GpsPassiveUpdater.class);
        // The fixed id means a later scheduleJob call replaces the existing job instead of adding
        // another.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(65719684, serviceName);
        jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobBuilder.setPeriodic(jobInterval);

        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the job reports an estimated 100 bytes of download and 50 bytes of
            // upload.
            jobBuilder.setEstimatedNetworkBytes(100, 50);
        }

        // Persisting keeps the job across reboots, which requires the boot-completed permission.
        jobBuilder.setPersisted(true);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler != null) {
            jobScheduler.schedule(jobBuilder.build());
        }
    }

    /**
     * Fills the static analytics fields that onStartJob passes to Analytics.sendEvent, so it must
     * run first.
     */
    private void initAnalytics() {
        analyticsInstance = GoogleAnalytics.getInstance(appContext);
        tracker = analyticsInstance.newTracker(R.xml.analytics);
    }

    /**
     * Call the Commander web API to upload location history, clear the history from the phone and
     * display message about success or failure
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        // Set before anything else because the checks below, UploadTask and handleUploadResult all
        // read these fields.
        appContext = getApplicationContext();
        this.jobParams = jobParams;

        DebugLog.logDebugPersisted(appContext, "GpsPassiveUpdater", "--onStartJob--");
        initAnalytics();
        SharedPreferences settings = AppUtils.getPreferences(appContext);

        if(settings.getBoolean("passiveEnable", FlagConstants.passiveEnabledDefault) != true) {
            DebugLog.logWarning(appContext, "GpsPassiveUpdater", "Passive location is disabled");
            // Returning false ends this run with no work left; the periodic job itself stays
            // scheduled.
            return false;
        }

        if (!CommanderUtil.isRegistered(appContext)) {
            DebugLog.logError(appContext, "GpsPassiveUpdater", "Not logged in", null);
            AppUtils.showMessage(appContext, "Passive location - Not logged into Commander, not uploading.");
            return false;
        }

        if(BillingUtil.isElite(appContext) != true) {
            DebugLog.logError(appContext, "GpsPassiveUpdater", "Not Elite", null);
            return false;
        }

        JSONArray history = WheresMyAndroidUtils.LocationUtils.loadLocationHistory(appContext);
        if(history.length() == 0) {
            DebugLog.logWarning(appContext, "GpsPassiveUpdater", "No location data");
            // An empty history ends the run without any network request.
            return false;
        }

        DebugLog.logDebugPersisted(appContext, "GpsPassiveUpdater", String.valueOf(history.length())+" location points to upload.");

        LocationRecord[] records = new LocationRecord[history.length()];
        for(int i = 0; i < history.length(); i++) {
            // Records are built in stored order, and doInBackground uploads them in that order.
            records[i] = new LocationRecord(history.optJSONObject(i));
        }

        Analytics.sendEvent(tracker, "mobile_upload",
                "location",
                "interval" );

        String userId = settings.getString("com-username", "");
        String auth = settings.getString("com-auth", "");
        String deviceId = CommanderUtil.getDeviceId(appContext);

        uploadTask = new UploadTask(this, userId, auth, deviceId);
        // Returning true tells the system that work continues until handleUploadResult calls
        // jobFinished.
        uploadTask.execute(records);
        return true;
    }

    /**
     * Static, so one tracker is shared across job instances and replaced on each onStartJob.
     */
    public static GoogleAnalytics analyticsInstance;
    public static Tracker tracker;




    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            if (uploadTask != null) {
                // cancel(true) may interrupt the running upload, and onPostExecute then does not
                // run.
                uploadTask.cancel(true);
            }
        } catch (Exception e) {
            DebugLog.logError(appContext, "GpsPassiveUpdater", "Failed to stop task", e);
        }

        // true asks JobScheduler to reschedule the stopped run, so the history, left uncleared, is
        // retried.
        return true;
    }
}
