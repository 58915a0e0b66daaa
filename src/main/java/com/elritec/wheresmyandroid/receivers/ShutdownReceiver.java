package com.elritec.wheresmyandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritec.wheresmyandroid.AppUtils;

/**
 * Auto-theft condition "shutdown": the phone cannot act while it powers off, so the shutdown is
 * recorded and BootReceiver fires the shutdown trigger on the next start.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // commit, not apply: the process may not outlive the shutdown.
        AppUtils.getPreferences(context).edit().putBoolean("autoTheftShutdownTripped", true).commit();
    }
}
