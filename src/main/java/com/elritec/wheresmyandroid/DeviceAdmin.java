package com.elritec.wheresmyandroid;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app's device administrator. It lets the remote commands lock and wipe the device, and its
 * receiver turns failed unlocks and requests to deactivate it into auto-theft triggers.
 */
public class DeviceAdmin {

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager != null
                && devicePolicyManager.isAdminActive(new ComponentName(context, DeviceAdminWMDReceiver.class));
    }

    /**
     * True when every character is printable ASCII (space to '~'), which a device password must
     * be.
     */
    public static boolean isPrintableAscii(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    public static class DeviceAdminWMDReceiver extends DeviceAdminReceiver {

        /**
         * Fires the screen lock trigger once the failed attempts reach the threshold set in the
         * auto-theft conditions (3 unless set).
         */
        @Override
        public void onPasswordFailed(Context context, Intent intent) {
            SharedPreferences settings = AppUtils.getPreferences(context);
            if (!settings.getBoolean("autoTheftConditionScreenLockEnabled", true)) {
                return;
            }
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            int failed = devicePolicyManager.getCurrentFailedPasswordAttempts();
            if (failed >= settings.getInt("autoTheftConditionScreenLockThreshold", 3)) {
                AppUtils.triggerAction(context, "TRIGGER_SCREEN_LOCK");
            }
        }

        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            if (AppUtils.getPreferences(context).getBoolean("autoTheftConditionUninstallEnabled", false)) {
                AppUtils.triggerAction(context, "TRIGGER_UNINSTALL");
            }
            return null;
        }
    }
}
