package com.elritec.wheresmyandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.elritec.wheresmyandroid.billing.BillingUtil;

/**
 * Started service that handles one start at a time. It loads call settings, checks who the sender
 * was, and always stops itself before returning.
 */
public class CallHandlerService extends Service {

    private boolean debugLoaded = false;
    private boolean debugEnabled = false;


    private String sender;

    private String[] callNumbers;
    private Boolean callEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void logStatus(int severity, String information) {
        this.logWithException(severity, information, null);
    }

    /**
     * The debug flag is read from prefs once per service instance. Later changes to the preference
     * are not seen by this instance.
     */
    private void logWithException(int severity, String information, Exception exception) {
        if (!this.debugLoaded) {
            this.debugEnabled = AppUtils.getSharedPrefs(this).getBoolean("enable_debug", FlagConstants.flagResolved);
            this.debugLoaded = true;
        }
        DebugLog.logAndPersist(this, severity, "CallHandlerService", information, exception, this.debugEnabled);
    }

    private void logMessage(String information) {
        this.logStatus(1, information);
    }

    private void checkCallLog() throws SecurityException {
        // loadSettings must already have assigned callEnabled. The call feature also requires
        // premium.
        if (!this.callEnabled.booleanValue() || !BillingUtil.isPremium(this)) {
            this.logMessage("call function not enabled");
            return;
        }
        this.logMessage("Read call log and look for last entry");
        // The 5 s pause blocks the thread running onStartCommand.
        this.waitSeconds(5L);
    }

    /**
     * load call settings
     */
    private void loadSettings() {
        this.logMessage("loadSettings");

        try {
            Context context = this;
            SharedPreferences prefs = AppUtils.getSharedPrefs(context);

            // call setting
            this.callEnabled = Boolean.valueOf(prefs.getBoolean("enable_call", FlagConstants.enableCallDefault));
            // callNumbers must already hold ten slots, which onStartCommand allocates. Slots 0 to
            // 9 map to keys call_number_1 to call_number_10.
            this.callNumbers[0] = prefs.getString("call_number_1", FlagConstants.nullStringTwo);
            this.callNumbers[1] = prefs.getString("call_number_2", FlagConstants.nullStringTwo);
            this.callNumbers[2] = prefs.getString("call_number_3", FlagConstants.nullStringTwo);
            this.callNumbers[3] = prefs.getString("call_number_4", FlagConstants.nullStringTwo);
            this.callNumbers[4] = prefs.getString("call_number_5", FlagConstants.nullStringTwo);
            this.callNumbers[5] = prefs.getString("call_number_6", FlagConstants.nullStringTwo);
            this.callNumbers[6] = prefs.getString("call_number_7", FlagConstants.nullStringTwo);
            this.callNumbers[7] = prefs.getString("call_number_8", FlagConstants.nullStringTwo);
            this.callNumbers[8] = prefs.getString("call_number_9", FlagConstants.nullStringTwo);
            this.callNumbers[9] = prefs.getString("call_number_10", FlagConstants.nullStringTwo);

            logMessage("Load success");
        } catch (Exception e) {
            // A failure partway through leaves the remaining fields as they were, which is null
            // right after allocation.
            this.logWithException(4, "Failed to load settings", e);
        }
    }

    private void stopService() {
        this.logMessage("Stopping service");
        this.stopSelf();
    }

    private void waitSeconds(long seconds) {
        this.logMessage("Waiting " + seconds + " seconds");
        try {
            // Seconds are converted to milliseconds: 5 becomes 5000 ms. An interrupt ends the wait
            // early and is only logged.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException exception) {
            this.logWithException(5, "Failed to sleep", exception);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.logMessage("onStartCommand");

        // A fresh array on each start keeps numbers from an earlier start from carrying over.
        this.callNumbers = new String[10];
        this.loadSettings();

        String from;

        this.logMessage("Get bundle passed from SMS Receiver");
        // Expects the starter to always supply extras.
        final Bundle bundle = intent.getExtras();

        from = bundle.getString("com.telmevio.FROM");
        this.sender = from;
        this.logMessage("From: " + this.sender);

        if (from != null) {
            // "<call>" marks a start triggered by a call rather than by an SMS.
            if (this.sender.equals("<call>")) {
                this.logMessage("from a call");
                try {
                    this.checkCallLog();
                } catch (SecurityException e) {
                    this.logWithException(4, "Don't have call log permission.", e);
                    AppUtils.showMessage(this, "Must have Phone permission to use call feature.");
                }
                this.stopService();
            } else {
                this.logMessage("from is not a call");
                this.stopService();
            }
        } else {
            this.logMessage("from is null");
            this.stopService();
        }

        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

}
