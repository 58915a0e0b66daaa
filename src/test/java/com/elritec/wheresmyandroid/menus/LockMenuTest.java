/*
 * Drives the lock screen in Robolectric and checks three things: what it stores in the app
 * preferences, what it toasts, and which system screens it starts. grantAdmin marks the app's
 * device admin receiver active in the shadow DevicePolicyManager, so each test decides whether
 * LockMenu finds admin rights before or during its run. Clicks that open dialogs or cards are
 * followed by idling the main looper for a set span so delayed posts run. Stored flags are read
 * back only after pause().
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockMenuTest {
    /**
     * Shared application context through which the shadow system services and the app preferences
     * are fetched.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void grantAdmin() {
        // Registers the admin receiver in the shadow manager, so a later active-admin check for it
        // reports true without any consent screen.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, DeviceAdmin.DeviceAdminWMDReceiver.class));
    }

    @Test
    public void switchesNeedAdminWhichTheCardAsksFor() {
        ActivityController<LockMenu> controller = Robolectric.buildActivity(LockMenu.class).setup();
        LockMenu menu = controller.get();
        // Without admin, tapping the commander row must toast the need-admin text and leave its
        // switch unchecked.
        menu.findViewById(R.id.lock_menu_enable_commander_view).performClick();
        assertEquals(menu.getString(R.string.need_admin_toast), ShadowToast.getTextOfLatestToast());
        SwitchCompat commander = menu.findViewById(R.id.lock_menu_enable_commander_switch);
        assertFalse(commander.isChecked());

        // Runs 400 ms of delayed main-looper work before the admin card button is tapped.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        menu.findViewById(R.id.device_admin_card_button).performClick();
        // The card asks for admin by starting ACTION_ADD_DEVICE_ADMIN; the shadow only records the
        // intent, so the test answers it itself.
        Intent ask = shadowOf(menu).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // Admin is granted before the result is delivered, so whatever the result handling checks
        // finds the receiver already active.
        grantAdmin();
        shadowOf(menu).receiveResult(ask, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // After the OK result and another 400 ms, the card's root view must be gone from the
        // layout.
        assertNull(menu.findViewById(R.id.device_admin_card_root));

        // With admin in place the same row taps now switch on the commander and SMS options, and
        // both flags must read true after pause().
        menu.findViewById(R.id.lock_menu_enable_commander_view).performClick();
        menu.findViewById(R.id.lock_menu_enable_sms_enable_view).performClick();
        controller.pause();
        assertTrue(AppUtils.getPrefs(context).getBoolean("remote_lock_enabled_commander", false));
        assertTrue(AppUtils.getPrefs(context).getBoolean("remote_lock_enabled", false));
    }

    @Test
    public void presetPinIsFourToSixteenDigitsAndEmptyClearsIt() {
        grantAdmin();
        ActivityController<LockMenu> controller = Robolectric.buildActivity(LockMenu.class).setup();
        LockMenu menu = controller.get();
        // With a secure keyguard the PIN row only toasts the already-secure text; the flag is then
        // cleared so the dialog can open.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        menu.findViewById(R.id.lock_menu_pin_view).performClick();
        assertEquals(menu.getString(R.string.admin_already_secure), ShadowToast.getTextOfLatestToast());
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);

        LockMenu.PinDialogFragment pin = openPinDialog(menu);
        // Each pair is an input and the toast it must cause: three digits fail on length, a letter
        // and a symbol get their own messages, and a non-ASCII letter falls to the generic invalid
        // text.
        Object[][] refused = {{"123", R.string.device_tracker_lock_password_length}, {"12a4", R.string.lock_err_alpha},
                {"12-4", R.string.lock_err_sym}, {"12\u00e94", R.string.device_tracker_lock_password_invalid}};
        for (Object[] bad : refused) {
            submit(pin, (String) bad[0]);
            assertEquals(menu.getString((Integer) bad[1]), ShadowToast.getTextOfLatestToast());
            // A refused PIN keeps the dialog open, so the next input goes into the same fragment.
            assertTrue(pin.getDialog().isShowing());
        }
        submit(pin, "1234");
        // getDialog() returns null once the fragment is dismissed, showing that four digits were
        // accepted.
        assertNull(pin.getDialog());
        controller.pause();
        assertEquals("1234", AppUtils.getPrefs(context).getString("lock_preset_pin", null));

        // After resume() the dialog is opened again and an empty string submitted; the key then
        // holds an empty string, not the null default, so clearing writes rather than removes.
        controller.resume();
        submit(openPinDialog(menu), "");
        controller.pause();
        assertEquals("", AppUtils.getPrefs(context).getString("lock_preset_pin", null));
    }

    /**
     * Gives the click 200 ms of looper time before looking the fragment up by its tag.
     */
    private static LockMenu.PinDialogFragment openPinDialog(LockMenu menu) {
        menu.findViewById(R.id.lock_menu_pin_view).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return (LockMenu.PinDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("WMD-Screen-Lock-Pin");
    }

    private static void submit(LockMenu.PinDialogFragment pin, String text) {
        // pinInput is reached directly on the fragment; the plain idle afterwards runs the work
        // queued by the positive-button click.
        pin.pinInput.setText(text);
        ((AlertDialog) pin.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unlockOpensSecuritySettingsAndDropsTheUnlockNotification() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Posts a notification under id 140 first, so the test can show that the unlock tap
        // cancels that id.
        notifications.notify(140, new Notification());
        LockMenu menu = Robolectric.buildActivity(LockMenu.class).setup().get();
        menu.findViewById(R.id.lock_menu_unlock_view).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The unlock row must start the system security settings and leave no notification under
        // id 140.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(notifications).getNotification(140));
    }
}
