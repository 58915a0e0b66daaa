package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.billing.UpgradeMenu;
import com.elritec.wheresmyandroid.sideload.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        assertTrue(message(dialog(menu, "WMD-About")).endsWith(" v1.0-sideload\n" + menu.getString(R.string.copyright)));

        shadow.clickMenuItem(android.R.id.home);
        assertFalse(menu.isFinishing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(menu.isFinishing());
        LockMenu other = Robolectric.buildActivity(LockMenu.class).setup().get();
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void uninstallRemovesTheDeviceThenAsksToUninstall() throws Exception {
        SharedPreferences prefs = AppUtils.getPrefs(RuntimeEnvironment.getApplication());
        prefs.edit().putString("com-username", "owner").putString("com-auth", "token").commit();
        SimMenu menu = Robolectric.buildActivity(SimMenu.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.action_uninstall);
        dialog(menu, "WMD-Uninstall").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(menu).getNextStartedService();
        assertEquals(HTTPRequestService.class.getName(), request.getComponent().getClassName());
        JSONObject json = new JSONObject(request.getStringExtra("com.telmevio.httpRequest.REQUEST_DATA"));
        assertEquals("deleteDevice", json.getString("action"));
        assertEquals("owner", json.getString("userId"));
        assertNull(prefs.getString("com-auth", null));
        Intent uninstall = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + menu.getPackageName(), uninstall.getDataString());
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
