package com.elritec.wheresmyandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritec.wheresmyandroid.AppUtils;

/**
 * Auto-theft condition "USB connected": enabled only while that condition is on, it fires the USB
 * trigger when a cable is plugged in.
 */
public class UsbReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.getPreferences(context).getBoolean("autoTheftConditionUsbEnabled", false)) {
            AppUtils.triggerAction(context, "TRIGGER_USB");
        }
    }
}
