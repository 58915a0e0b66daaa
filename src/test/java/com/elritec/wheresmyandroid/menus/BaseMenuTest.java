package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elritec.wheresmyandroid.billing.UpgradeMenu;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseMenuTest {

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionsMenuItems() {
        SimMenu menu = Robolectric.buildActivity(SimMenu.class).setup().get();
        ShadowActivity shadow = shadowOf(menu);
        shadow.clickMenuItem(R.id.action_upgrade);
        assertEquals(UpgradeMenu.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_help);
        assertEquals("http://app-help.example/support-content.html?t=sim", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_support);
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pro-support@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("WMD 1.0-sideload"));
        shadow.clickMenuItem(R.id.action_about);
        assertEquals(menu.getString(com.talvato.android.quinoa.lib.R.string.app_name) + "\n v1.0-sideload\n"
                + menu.getString(R.string.copyright), message(dialog(menu, "WMD-About")));

        shadow.clickMenuItem(android.R.id.home);
        assertFalse(menu.isFinishing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(menu.isFinishing());
        LockMenu other = Robolectric.buildActivity(LockMenu.class).setup().get();
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void grantedFineLocationAsksForBackgroundLocation() {
        SimMenu menu = Robolectric.buildActivity(SimMenu.class).setup().get();
        menu.onRequestPermissionsResult(43630, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        dialog(menu, "WMD-Permission-Dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(43630, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions[0]);
    }
}
