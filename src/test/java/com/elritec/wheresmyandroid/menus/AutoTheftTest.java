package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.RingService;
import com.elritec.wheresmyandroid.features.UnlockActivity;
import com.elritec.wheresmyandroid.receivers.BootReceiver;
import com.elritec.wheresmyandroid.receivers.ShutdownReceiver;
import com.elritec.wheresmyandroid.receivers.UsbReceiver;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AutoTheftTest {

    @Rule
    public BackendServerRule server = new BackendServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);

    @Test
    public void masterSwitchNeedsEliteThenIsStoredAndOpensConditions() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.main_menu_auto_theft_view).performClick();
        ActivityController<AutoTheftDetectionMenu> controller = Robolectric.buildActivity(AutoTheftDetectionMenu.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AutoTheftDetectionMenu menu = controller.get();
        menu.findViewById(R.id.auto_theft_menu_enable_view).performClick();
        assertEquals(app.getString(R.string.need_elite_message), ShadowToast.getTextOfLatestToast());
        controller.pause();
        assertFalse(prefs.contains("autoTheftEnabled"));

        BillingUtil.enableElite(app);
        controller.resume();
        menu.findViewById(R.id.auto_theft_menu_enable_view).performClick();
        menu.findViewById(R.id.auto_theft_menu_conditions_view).performClick();
        assertEquals(AutoTheftDetectionConditionsMenu.class.getName(),
                shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause();
        assertTrue(prefs.getBoolean("autoTheftEnabled", false));
    }

    @Test
    public void conditionsAndActionsAreStoredOnPause() {
        ActivityController<AutoTheftDetectionConditionsMenu> conditions = Robolectric.buildActivity(AutoTheftDetectionConditionsMenu.class).setup();
        conditions.get().findViewById(R.id.auto_theft_conditions_menu_usb_view).performClick();
        conditions.get().findViewById(R.id.auto_theft_conditions_menu_low_batt_view).performClick();
        conditions.pause();
        assertTrue(prefs.getBoolean("autoTheftConditionUsbEnabled", false));
        assertTrue(prefs.getBoolean("autoTheftConditionLowBatteryEnabled", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, UsbReceiver.class)));

        ActivityController<AutoTheftDetectionActionsMenu> actions = Robolectric.buildActivity(AutoTheftDetectionActionsMenu.class).setup();
        actions.get().findViewById(R.id.auto_theft_actions_menu_ring_view).performClick();
        actions.get().findViewById(R.id.auto_theft_actions_menu_email_enable_view).performClick();
        actions.pause();
        assertTrue(prefs.getBoolean("autoTheftActionRingEnabled", false));
        assertFalse(prefs.getBoolean("autoTheftActionEmailEnabled", true));
    }

    @Test
    public void leavingRightAfterTheEmailAddressTapDoesNotCrash() throws Throwable {
        assertNull(MotionAlertTest.uncaughtDuring(() -> {
            ActivityController<AutoTheftDetectionActionsMenu> actions = Robolectric.buildActivity(AutoTheftDetectionActionsMenu.class).setup();
            actions.get().findViewById(R.id.auto_theft_actions_menu_email_address_view).performClick();
            actions.pause().saveInstanceState(new Bundle()).stop();
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }));
    }

    @Test
    public void leavingRightAfterTheScreenLockTapDoesNotCrash() {
        ActivityController<AutoTheftDetectionConditionsMenu> conditions = Robolectric.buildActivity(AutoTheftDetectionConditionsMenu.class).setup();
        conditions.get().findViewById(R.id.auto_theft_conditions_menu_screen_lock_view).performClick();
        conditions.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(conditions.get().getSupportFragmentManager().findFragmentByTag("WMD-Lock-Attempts"));
    }

    @Test
    public void firedTriggerRunsTheEnabledActions() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.DeviceAdminWMDReceiver.class));
        prefs.edit().putBoolean("autoTheftEnabled", true).putBoolean("autoTheftConditionUsbEnabled", true)
                .putString("autoTheftActionEmailAddress", "owner@mail.example")
                .putBoolean("autoTheftActionScreenLockEnabled", true).putString("autoTheftActionScreenLockPassword", "s3cret")
                .putBoolean("autoTheftActionRingEnabled", true).putBoolean("autoTheftActionNotificationEnabled", true).commit();

        new UsbReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));

        assertTrue(prefs.getBoolean("autoTheftTripped", false));
        assertEquals("s3cret", shadowOf(dpm).getLastSetPassword());
        assertEquals(UnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), ring.getComponent().getClassName());
        assertTrue(ring.getBooleanExtra("com.telmevio.Ring.SIREN", false));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6574981));
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.get().emails().isEmpty();
            }
        });
        assertEquals("owner@mail.example", server.get().emails().get(0).to);
    }

    @Test
    public void shutdownFiresTheTriggerOnTheNextStart() {
        prefs.edit().putBoolean("autoTheftEnabled", true).putBoolean("autoTheftConditionShutdownEnabled", true)
                .putBoolean("autoTheftActionEmailEnabled", false).putBoolean("enable_message_system", false).commit();
        new ShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(prefs.getBoolean("autoTheftTripped", false));
        BootReceiver.handleDeviceEvent(app, Intent.ACTION_BOOT_COMPLETED);
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
    }

    @Test
    public void simChangeFromTheConditionsScreenFiresTheTriggerAtBoot() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimSerialNumber("8901");
        ActivityController<AutoTheftDetectionConditionsMenu> conditions = Robolectric.buildActivity(AutoTheftDetectionConditionsMenu.class).setup();
        conditions.get().findViewById(R.id.auto_theft_conditions_menu_sim_view).performClick();
        conditions.pause();
        prefs.edit().putBoolean("autoTheftEnabled", true).putBoolean("autoTheftActionEmailEnabled", false)
                .putBoolean("enable_message_system", false).commit();
        BootReceiver.handleDeviceEvent(app, Intent.ACTION_BOOT_COMPLETED);
        assertFalse(prefs.getBoolean("autoTheftTripped", false));

        telephony.setSimSerialNumber("8902");
        BootReceiver.handleDeviceEvent(app, Intent.ACTION_BOOT_COMPLETED);
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
    }

    @Test
    public void deviceAdminDisableRequestFiresTheUninstallTrigger() {
        prefs.edit().putBoolean("autoTheftEnabled", true).putBoolean("autoTheftConditionUninstallEnabled", true)
                .putBoolean("autoTheftActionEmailEnabled", false).commit();
        new DeviceAdmin.DeviceAdminWMDReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED));
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
    }

    /**
     * The system's count of failed unlocks, which Robolectric does not keep.
     */
    @Implements(DevicePolicyManager.class)
    public static class FailedUnlocksShadow extends ShadowDevicePolicyManager {
        static int failed;

        @Implementation
        protected int getCurrentFailedPasswordAttempts() {
            return failed;
        }
    }

    @Test
    @Config(shadows = FailedUnlocksShadow.class)
    public void failedUnlocksFireTheScreenLockTrigger() {
        prefs.edit().putBoolean("autoTheftEnabled", true).putInt("autoTheftConditionScreenLockThreshold", 2)
                .putBoolean("autoTheftActionEmailEnabled", false).commit();
        DeviceAdmin.DeviceAdminWMDReceiver receiver = new DeviceAdmin.DeviceAdminWMDReceiver();
        FailedUnlocksShadow.failed = 1;
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertFalse(prefs.getBoolean("autoTheftTripped", false));
        FailedUnlocksShadow.failed = 2;
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
    }
}
