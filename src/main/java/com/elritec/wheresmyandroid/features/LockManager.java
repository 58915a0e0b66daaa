package com.elritec.wheresmyandroid.features;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.DeviceAdmin;

/**
 * Locks the device through the device admin.
 */
public class LockManager {

    /**
     * With lock true, sets the password (when one is given), locks the screen and shows the
     * lock-engaged prompt. With lock false, clears the password and closes that prompt. Returns
     * false without an active device admin or when the platform refuses the change.
     */
    public static boolean lockDevice(Context context, String password, boolean lock) {
        if (!DeviceAdmin.isAdminActive(context)) {
            DebugLog.logWarning(context, "LockManager", "Not set as admin, can't lock");
            return false;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            if (lock) {
                if (password != null && !password.isEmpty() && !devicePolicyManager.resetPassword(password, 0)) {
                    return false;
                }
                devicePolicyManager.lockNow();

                Intent prompt = new Intent(context, UnlockActivity.class);
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(prompt);
            } else {
                if (!devicePolicyManager.resetPassword("", 0)) {
                    return false;
                }
                Intent intent = new Intent("com.elritec.wheresmyandroid.Unlock.BROADCAST_EVENT");
                intent.putExtra("com.elritec.wheresmyandroid.Unlock.KILL", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError(context, "LockManager", "Unable to change the device lock", e);
            return false;
        }
    }
}
