package com.elritec.wheresmyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.elritec.wheresmyandroid.features.GetDeviceInfo;
import com.elritec.wheresmyandroid.features.GpsLocation2;
import com.elritec.wheresmyandroid.features.RingActivity;
import com.elritec.wheresmyandroid.features.RingService;
import com.elritec.wheresmyandroid.features.UnlockActivity;
import com.elritec.wheresmyandroid.features.WipeService;
import com.elritec.wheresmyandroid.receivers.FcmListenerService;
import com.elritec.wheresmyandroid.server.BackendServer;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each console command from its push to what it does, and what the console then holds on the
 * server stand-in: its replies (ring 28, lock, wipe) and uploads (location, device report).
 */
@RunWith(RobolectricTestRunner.class)
public class GcmHandlerServiceTest {
    @Rule
    public BackendServerRule server = new BackendServerRule();

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private DevicePolicyManager dpm;
    private BackendServer.Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPrefs(app);
        audio = app.getSystemService(AudioManager.class);
        dpm = app.getSystemService(DevicePolicyManager.class);
    }

    /**
     * Hands the push to FcmListenerService as Firebase does, runs the GcmHandlerService it starts
     * and returns the service that one starts (null for none).
     */
    private Intent push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("console", data));
        Intent handler = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmHandlerService.class, handler).create().get().onHandleIntent(handler);
        return shadowOf(app).getNextStartedService();
    }

    private void register() {
        BackendServer.Account account = server.get().addAccount("owner@mail.example", "secret1", "Owner");
        device = new BackendServer.Device();
        device.deviceId = "device-1";
        account.devices.put(device.deviceId, device);
        prefs.edit().putBoolean("is_device_reg", true).putBoolean("is_logged_in", true)
                .putString("com-username", account.userId).putString("com-auth", account.auth)
                .putString("com-device-id", device.deviceId).commit();
    }

    /**
     * Runs the upload the app asked of HTTPRequestService, against the server stand-in.
     */
    private void runUpload() {
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(HTTPRequestService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(HTTPRequestService.class, request).create().get().onHandleIntent(request);
    }

    /**
     * Waits for the console's replies on the server and checks their codes (in any order: each is
     * sent on its own thread).
     */
    private void assertReplies(Integer... codes) throws Exception {
        BackendServerRule.waitFor(() -> {
            synchronized (server.get()) {
                return device.responses.size() >= codes.length;
            }
        });
        List<Integer> replies = new ArrayList<>();
        synchronized (server.get()) {
            for (JSONObject response : device.responses) {
                replies.add(response.getInt("code"));
            }
        }
        Collections.sort(replies);
        assertEquals(Arrays.asList(codes), replies);
    }

    private static void waitUntilStopped(Service service) throws InterruptedException {
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringRingsAsAskedUntilStopped() throws Exception {
        register();
        shadowOf(audio).setStreamMaxVolume(10);
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                push("command", "ring", "duration", "30", "volume", "40", "vibrate", "true")).create().startCommand(0, 1);

        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNotNull(shadowOf(ring.get()).getLastForegroundNotification());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("wmd_channel_03"));
        assertReplies(28);

        ring.withIntent(push("command", "stop_ring")).startCommand(0, 2);
        waitUntilStopped(ring.get());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void ringStopsAfterTheRequestedDuration() throws Exception {
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                push("command", "ring", "duration", "1")).create().startCommand(0, 1);
        waitUntilStopped(ring.get());
    }

    @Test
    public void foundButtonStopsTheRingAndRestoresTheVolume() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                push("command", "ring")).create().startCommand(0, 1);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        ring.withIntent(push("command", "ring")).startCommand(0, 2);

        Robolectric.setupActivity(RingActivity.class).findViewById(R.id.ring_found_button).performClick();
        ring.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitUntilStopped(ring.get());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ringWithFlashReleasesATorchlessCamera() throws Exception {
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                push("command", "ring", "flash", "true")).create().startCommand(0, 1);

        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ring.get(), "ringTask"), "camera");
        assertTrue(shadowOf(camera).isReleased());
        ring.withIntent(push("command", "stop_ring")).startCommand(0, 2);
        waitUntilStopped(ring.get());
    }

    @Test
    public void noCommandRunsWithoutAccessAllowed() {
        prefs.edit().putBoolean("com-access-allowed", false).commit();
        assertNull(push("command", "ring"));
    }

    @Test
    public void locateUploadsTheFixToTheConsole() throws Exception {
        register();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(GpsLocation2.class, push("command", "locate")).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        runUpload();
        assertEquals(48.8584, device.locations.get(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void locateWithoutLocationPermissionTellsTheConsole() throws Exception {
        register();
        Robolectric.buildService(GpsLocation2.class, push("command", "locate")).create().startCommand(0, 1);
        assertReplies(GcmHandlerService.CODE_NO_LOCATION_PERMISSION);
    }

    @Test
    public void lockLocksWithTheGivenPinAndShowsThePrompt() throws Exception {
        register();
        prefs.edit().putBoolean("remote_lock_enabled_commander", true).commit();
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.DeviceAdminWMDReceiver.class));
        push("command", "lock", "pin", "2468");

        assertEquals("2468", shadowOf(dpm).getLastSetPassword());
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertEquals(UnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertReplies(GcmHandlerService.CODE_LOCKED);
    }

    @Test
    public void lockWithoutDeviceAdminTellsTheConsole() throws Exception {
        register();
        prefs.edit().putBoolean("remote_lock_enabled_commander", true).commit();
        push("command", "lock", "pin", "2468");
        assertNull(shadowOf(dpm).getLastSetPassword());
        assertReplies(GcmHandlerService.CODE_NOT_ADMIN);
    }

    @Test
    public void lockWithoutPinUsesThePresetPin() {
        prefs.edit().putBoolean("remote_lock_enabled_commander", true).putString("lock_preset_pin", "1357").commit();
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.DeviceAdminWMDReceiver.class));
        push("command", "lock");
        assertEquals("1357", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void twoWipeCommandsResetTheDevice() throws Exception {
        register();
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.DeviceAdminWMDReceiver.class));
        assertNull(push("command", "wipe", "stage", "1"));
        ServiceController<WipeService> wipe = Robolectric.buildService(WipeService.class,
                push("command", "wipe", "stage", "2", "options", "1")).create().startCommand(0, 1);

        waitUntilStopped(wipe.get());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(prefs.getBoolean("remote_wipe_stage_one", true));
        assertReplies(56);
    }

    @Test
    public void deviceWipeWithoutAdminWipesNothing() throws Exception {
        register();
        push("command", "wipe", "stage", "1");
        ServiceController<WipeService> wipe = Robolectric.buildService(WipeService.class,
                push("command", "wipe", "stage", "2", "options", "1")).create().startCommand(0, 1);

        waitUntilStopped(wipe.get());
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertReplies(61);
    }

    @Test
    public void cardWipeDeletesTheFilesWithoutAdmin() throws Exception {
        register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        push("command", "wipe", "stage", "1");
        ServiceController<WipeService> wipe = Robolectric.buildService(WipeService.class,
                push("command", "wipe", "stage", "2", "options", "2")).create().startCommand(0, 1);

        waitUntilStopped(wipe.get());
        assertFalse(photo.exists());
        assertReplies(55, 58);
    }

    @Test
    public void wipeConfirmedWithoutFirstStageWipesNothing() throws Exception {
        register();
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.DeviceAdminWMDReceiver.class));
        ServiceController<WipeService> wipe = Robolectric.buildService(WipeService.class,
                push("command", "wipe", "stage", "2", "options", "1")).create().startCommand(0, 1);

        waitUntilStopped(wipe.get());
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(prefs.getBoolean("remote_wipe_stage_two", true));
        assertReplies(64);
    }

    @Test
    public void deviceInfoUploadsTheEncryptedReport() throws Exception {
        register();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.emptyList());
        Robolectric.buildService(GetDeviceInfo.class, push("command", "device_info")).create().startCommand(0, 1);
        // Lets the collection thread finish before the scan result sends the report.
        Thread.sleep(500);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        runUpload();
        assertTrue(device.info.has("batL") && device.info.has("gpsS") && device.info.has("wifiScan"));
    }
}
