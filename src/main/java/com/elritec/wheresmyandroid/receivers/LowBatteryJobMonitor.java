package com.elritec.wheresmyandroid.receivers;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.features.LowBatteryMonitor;

/**
 * Job-based counterpart of LowBatteryMonitor (API 26 and up): a periodic job checks the battery
 * and, below the thresholds, sends the GPS flare and fires the low battery trigger. Both are sent
 * once per discharge: low_batt_alert_active stays set until the phone charges.
 */
public class LowBatteryJobMonitor extends JobService {

    private static final int JOB_ID = 65719685;

    public static void scheduleJob(Context context) {
        JobInfo.Builder jobBuilder = new JobInfo.Builder(JOB_ID, new ComponentName(context, LowBatteryJobMonitor.class));
        // 15 minutes, the shortest period JobScheduler allows.
        jobBuilder.setPeriodic(AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        jobBuilder.setPersisted(true);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(jobBuilder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences settings = AppUtils.getPreferences(this);
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            DebugLog.logWarning(this, "LowBatteryJobMonitor", "Unable to get battery status");
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            settings.edit().putBoolean("low_batt_alert_active", false).apply();
            return false;
        }
        if (settings.getBoolean("low_batt_alert_active", false)) {
            return false;
        }

        int battLevelPercent = WheresMyAndroidUtils.getBatteryLevelPercent(this);
        DebugLog.logMessage(this, 2, "LowBatteryJobMonitor", "Battery level: " + battLevelPercent);
        boolean alerted = false;

        if (settings.getBoolean("low_batt_alert_enabled", FlagConstants.lowBatteryAlertDefault)
                && battLevelPercent < settings.getInt("low_batt_threshold", 5)) {
            LowBatteryMonitor.sendGpsFlare(this);
            alerted = true;
        }

        if (settings.getBoolean("autoTheftConditionLowBatteryEnabled", false)
                && battLevelPercent < settings.getInt("autoTheftConditionLowBatteryThreshold", 5)) {
            AppUtils.triggerAction(this, "TRIGGER_LOW_BATTERY");
            alerted = true;
        }

        if (alerted) {
            settings.edit().putBoolean("low_batt_alert_active", true).apply();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
