/*
 * Robolectric tests that call BootReceiver.onReceive directly, with a boot-completed or
 * package-replaced intent, and then inspect what it left behind: started services, pending jobs,
 * posted notifications, component enabled states and preferences. Each test first writes the
 * preference flags the receiver reads, using commit() so they are on disk before the call. The
 * rule field gives each test its own BackendServer, which the token and SIM test uses to observe
 * requests made on background threads. Those results arrive asynchronously, so that test polls
 * with BackendServerRule.waitFor instead of asserting right after onReceive.
 */
package com.elritec.wheresmyandroid.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.Main;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.billing.RequestEliteStatus;
import com.elritec.wheresmyandroid.features.GeofenceAdder;
import com.elritec.wheresmyandroid.features.GpsPassiveLocation;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.server.BackendServer;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.location.GeofencingApi;
import com.telmevio.calc.Calculator;
import com.telmevio.commander.CommanderUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule
    public BackendServerRule server = new BackendServerRule();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPrefs(app);
        // Fine location is granted in every test, because the geofence and passive location
        // expectations below are written for a device that holds it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GeofencingApi.geofences is static and survives between tests in the same run, so it is
        // cleared here to make get(0) in the geofence test refer to this test's entry.
        GeofencingApi.geofences.clear();
    }

    /**
     * The expiry is an absolute epoch-millisecond time: now + 3600000 lies one hour ahead and
     * keeps the geofence, while now - 1000 expired a second ago and is expected to be dropped on
     * update.
     */
    private void storeGeofence(long expireAtTime) {
        prefs.edit().putBoolean("geofenceEnabled", true).putString("geofenceLat", "48.85")
                .putString("geofenceLng", "2.35").putLong("geofenceExpireAtTime", expireAtTime).commit();
    }

    @Test
    public void bootRestoresTheGeofencePassiveLocationAndLowBatteryCheck() {
        storeGeofence(System.currentTimeMillis() + 3600000);
        prefs.edit().putBoolean("low_batt_alert_enabled", true).putBoolean("passiveEnable", true).commit();
        // Elite status is switched on so that the boot path also starts RequestEliteStatus, which
        // is asserted below.
        BillingUtil.enableElite(app);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> started = new ArrayList<>();
        // getNextStartedService pops one intent per call, so this loop drains the whole queue;
        // only membership is asserted, never order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(GeofenceAdder.class.getName()));
        assertTrue(started.contains(GpsPassiveLocation.class.getName()));
        assertTrue(started.contains(RequestEliteStatus.class.getName()));
        // Only the first pending job is checked, and it exists only because low_batt_alert_enabled
        // was set before boot.
        assertEquals(LowBatteryJobMonitor.class.getName(),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void bootSendsTheTokenChecksTheSimAndPostsTheServerMessage() throws Exception {
        // The device is registered under the new account so that the server has a record on which
        // the boot-time token upload can set cmId.
        BackendServer.Account account = server.get().addAccount("owner@mail.example", "secret1", "Owner");
        final BackendServer.Device device = new BackendServer.Device();
        device.deviceId = "device-1";
        account.devices.put(device.deviceId, device);
        // The stored SIM serial "1111" differs from the "2222" the telephony shadow reports, which
        // should trigger the SIM-changed email, and last_message_version 1 is older than the
        // server message's version 2, which should trigger the notification.
        prefs.edit().putBoolean("is_device_reg", true).putBoolean("is_logged_in", true)
                .putString("com-username", account.userId).putString("com-auth", account.auth)
                .putString("com-device-id", device.deviceId).putBoolean("sim_card_sim_enabled", true)
                .putString("sim_card_sim_number", "1111").putString("sim_card_send_to_adress", "owner@mail.example")
                .putInt("last_message_version", 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("2222");
        server.get().setStatusMessage(new JSONObject().put("version", 2).put("subject", "News")
                .put("message", "A new version is out. http://site.example/news").put("popup", true));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // All three effects come from background requests, so the loop waits until the
        // notification, the uploaded token and the email have all appeared.
        BackendServerRule.waitFor(() -> shadowOf(notifications).getNotification(152) != null
                && device.cmId != null && !server.get().emails().isEmpty());
        assertEquals(CommanderUtil.getGcmId(app), device.cmId);
        assertEquals(app.getString(R.string.sim_changed_subject), server.get().emails().get(0).subject);

        // The tap intent is read back from the notification's PendingIntent; the URL at the end of
        // the server message text is expected to arrive as the popup URL extra.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(152).contentIntent).getSavedIntent();
        assertEquals("http://site.example/news", tap.getStringExtra("com.telmevio.main.BUNDLE_POPUP_URL"));
        // Launching MainMenu with that same intent must show the WMD-Popup fragment, which ties
        // the notification to the popup shown on open.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, tap).setup().get();
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("WMD-Popup"));
    }

    @Test
    public void theStoredGeofenceIsAddedAgainWithItsNotification() {
        storeGeofence(System.currentTimeMillis() + 3600000);
        // GeofenceAdder is started directly with startId 1, and the main looper is then idled so
        // that work it posted runs before the assertions.
        Robolectric.buildService(GeofenceAdder.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("wmd_stolen_geofence", GeofencingApi.geofences.get(0).getRequestId());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getNotification(436);
        // The channel lookup fails unless the service registered the channel that notification 436
        // references.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void anUpdateSetsTheUsbReceiverAndLauncherAndDropsAnExpiredGeofence() {
        storeGeofence(System.currentTimeMillis() - 1000);
        prefs.edit().putBoolean("autoTheftConditionUsbEnabled", true).putBoolean("hide_launcher_enabled", true).commit();
        // ACTION_MY_PACKAGE_REPLACED takes the update path, which should apply the USB and
        // launcher flags and remove the expired geofence.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        PackageManager packageManager = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, UsbReceiver.class)));
        // With hide_launcher_enabled the Calculator component is enabled and Main is disabled, so
        // the launcher entry is swapped.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, Calculator.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, Main.class)));
        // The default value is true, so reading false proves the receiver wrote geofenceEnabled as
        // false.
        assertFalse(prefs.getBoolean("geofenceEnabled", true));
    }
}
