/*
 * Click handler for the PIN row in LockMenu. Without device admin it only shows a toast, and on
 * Android 7.0 and later it also refuses when the keyguard reports the device already secure.
 * Otherwise it posts ShowPinDialogTask, which opens the PIN dialog 200 ms later.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.sideload.R;

class PinClickListener implements View.OnClickListener
{
    /**
     * Held so that the delayed task can reach the activity's context and fragment manager.
     */
    final LockMenu lockMenu;

    PinClickListener(LockMenu activity)
    {
        this.lockMenu = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (!DeviceAdmin.isAdminActive(lockMenu.context))
        {
            Toast.makeText(lockMenu.context, R.string.need_admin_toast, Toast.LENGTH_SHORT).show();
        }
        else if(Build.VERSION.SDK_INT >= 24)
        {
            KeyguardManager kgManager = (KeyguardManager) lockMenu.context.getSystemService(
                    Context.KEYGUARD_SERVICE);
            if (kgManager != null && kgManager.isDeviceSecure())
            {
                Toast.makeText(lockMenu.context, R.string.admin_already_secure, Toast.LENGTH_SHORT).show();
                return;
            }
            new Handler().postDelayed(new ShowPinDialogTask(this), 200);
        }
        else
        {
            new Handler().postDelayed(new ShowPinDialogTask(this), 200);
        }
    }
}
