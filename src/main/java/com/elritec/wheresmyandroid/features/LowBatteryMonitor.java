/*
 * Checks the battery once each time it starts, sends a GPS flare or fires the low-battery theft
 * action when the level falls below its threshold, and then stops itself. Each run re-arms itself
 * with a one-shot AlarmManager wakeup that starts this service again. The chain ends when the
 * device is charging, when neither feature is enabled, or when the level is below every enabled
 * threshold, because those paths schedule no alarm. It must then be started again from outside
 * this class. sendGpsFlare is static and starts GpsLocation2 with the alert sender.
 */
package com.elritec.wheresmyandroid.features;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.sideload.R;

public class LowBatteryMonitor extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The debug setting is read once, on the first log call, and cached for the life of this
     * service instance.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;

    private void logMessage(int loglevel, String message) {
        logException(loglevel, message, null);
    }

    private void logException(int loglevel, String message, Exception e) {
        if(debugLoaded == false) {
            SharedPreferences settings = AppUtils.getPreferences(this);
            debugEnabled = settings.getBoolean("enable_debug",
                    FlagConstants.flagResolved);
            debugLoaded = true;
        }

        DebugLog.logAndPersist(this, loglevel, "LowBatteryMonitor", message, e, debugEnabled);
    }

    private void logStep(String message) {
        logMessage(1, message);
    }

    /**
     * Sends a GPS flare by starting the GPSLocation service
     */
    public static void sendGpsFlare(Context context) {
        // from falls back to "Commander" when no alert email is set. On Android O through P
        // GpsLocation2 is started as a foreground service, and on other versions with
        // startService. Any exception, including one from starting the service, is caught and
        // logged.
        DebugLog.logMessage(context, 1, "GPSFlare", "--sendGpsFlare--");

        try {
            String from = WheresMyAndroidUtils.getLowBatteryAlertEmail(context);
            from = (from == null) ? "Commander" : from;

            AppUtils.showMessage(context, "GPS flare being sent.");
            Intent intent = new Intent(context, GpsLocation2.class);
            Bundle extras = new Bundle();
            extras.putString("com.telmevio.GPSLocation.FROM", from );
            extras.putInt("com.telmevio.GPSLocation.OPTIONS", 3);
            intent.putExtras(extras);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch ( Exception e ) {
            DebugLog.logMessageWithException(context, 1, "GPSFlare",
                    "Large exception in sendAlert()", e);
        }
    }

    /**
     * Sets a one-shot wakeup alarm sleep seconds from now, so 600 gives 600,000 ms. An equal
     * PendingIntent with request code 0 replaces any alarm already pending, so only one check is
     * queued at a time.
     */
    private void scheduleAlarm( Context context, int sleep ) {
        logStep("setNextAlarm");
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, LowBatteryMonitor.class);

        PendingIntent pending = null;
        // From O the alarm starts this as a foreground service, which is why onStartCommand calls
        // startForeground on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pending = PendingIntent
                    .getForegroundService(context, 0, intent, 0);
        } else {
            pending = PendingIntent.getService(context, 0,
                    intent, 0);
        }

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + sleep * 1000, pending);
        }
    }

    /**
     * Checks the battery level and fires off the GPS flare and sets another check alarm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            logStep("onStartCommand");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started with startForegroundService must call startForeground soon
                // after starting; the notification id is parsed from a string resource and
                // defaults to 0.
                startForeground(
                        WheresMyAndroidUtils.toInt(this.getString(R.string.forground_noti_id), 0),
                        WheresMyAndroidUtils.buildNotification(this));
            }

            SharedPreferences settings = AppUtils.getPreferences(this);
            // Are we charging / charged?
            Intent batteryStatus = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if ( batteryStatus != null ) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                // An unknown status counts as discharging, so the checks still run when the status
                // cannot be read.
                boolean isDischarging = status == BatteryManager.BATTERY_STATUS_UNKNOWN
                        || status == BatteryManager.BATTERY_STATUS_DISCHARGING
                        || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING;

                if (isDischarging) {
                    // If not, then are we low and should send flare?
                    int battLevelPercent = WheresMyAndroidUtils.getBatteryLevelPercent(LowBatteryMonitor.this);
                    logMessage(2, "Battery level: " + battLevelPercent);

                    int sleepDelaySeconds = 600; // Default to 10 minutes
                    boolean alarmScheduled = false;

                    if (settings.getBoolean("low_batt_alert_enabled", FlagConstants.lowBatteryAlertDefault)) {
                        int threshold = settings.getInt("low_batt_threshold", 5);

                        // With the default threshold of 5, a level of 5 only re-arms the check in
                        // 600 s, while 4 sends the flare and schedules nothing here.
                        if (battLevelPercent >= threshold) {
                            scheduleAlarm(LowBatteryMonitor.this, sleepDelaySeconds);
                            alarmScheduled = true;
                        } else {
                            sendGpsFlare(LowBatteryMonitor.this);
                        }
                    }

                    if (settings.getBoolean("autoTheftConditionLowBatteryEnabled", false)) {
                        int battThresh = settings.getInt("autoTheftConditionLowBatteryThreshold", 5);
                        // With the flare off, the theft threshold at 5 and the level at 50, no
                        // alarm exists yet, so the check is re-armed in 610 s.
                        if (battLevelPercent < battThresh) {
                            AppUtils.triggerAction( this,
                                "TRIGGER_LOW_BATTERY");
                        } else if ( ! alarmScheduled ) {
                            // Only schedule the next check if none was scheduled above
                            scheduleAlarm( LowBatteryMonitor.this,
                                sleepDelaySeconds + 10 );
                        }
                    }
                // Charging or full: clear the low battery alert flag.
                } else if (isCharging) {
                    // Charging or full schedules no alarm, so the check chain stops here.
                    settings.edit().putBoolean("low_batt_alert_active", false).apply();
                }
            } else {
                // Should never get here... what can you do?
                logMessage(3, "Unable to get battery status");
                // Without a battery status, the check is simply retried in 10 minutes.
                scheduleAlarm( LowBatteryMonitor.this, 600);
            }
        } catch ( Exception e ) {
            // Any exception is logged at level 4, and the service still stops below.
            logException(4, "Large exception", e);
        }

        logStep( "-----stopping service-----" );
        // The service stops after every check, and START_NOT_STICKY keeps the system from
        // restarting it; the next run comes only from a scheduled alarm.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
