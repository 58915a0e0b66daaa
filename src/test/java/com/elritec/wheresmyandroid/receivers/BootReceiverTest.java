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

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.features.GeofenceAdder;
import com.elritec.wheresmyandroid.features.GpsPassiveLocation;
import com.google.android.gms.location.GeofencingApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages step (notification 152 from the server's message) needs the server stand-in and is
 * checked with it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofencingApi.geofences.clear();
    }

    private void storeGeofence(long expireAtTime) {
        prefs.edit().putBoolean("geofenceEnabled", true).putString("geofenceLat", "48.85")
                .putString("geofenceLng", "2.35").putLong("geofenceExpireAtTime", expireAtTime).commit();
    }

    @Test
    public void bootRestoresTheGeofencePassiveLocationAndLowBatteryCheck() {
        storeGeofence(System.currentTimeMillis() + 3600000);
        prefs.edit().putBoolean("low_batt_alert_enabled", true).putBoolean("passiveEnable", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(GeofenceAdder.class.getName()));
        assertTrue(started.contains(GpsPassiveLocation.class.getName()));
        assertEquals(LowBatteryJobMonitor.class.getName(),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void theStoredGeofenceIsAddedAgainWithItsNotification() {
        storeGeofence(System.currentTimeMillis() + 3600000);
        Robolectric.buildService(GeofenceAdder.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("wmd_stolen_geofence", GeofencingApi.geofences.get(0).getRequestId());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getNotification(436);
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void anUpdateSetsTheUsbReceiverAndDropsAnExpiredGeofence() {
        storeGeofence(System.currentTimeMillis() - 1000);
        prefs.edit().putBoolean("autoTheftConditionUsbEnabled", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, UsbReceiver.class)));
        assertFalse(prefs.getBoolean("geofenceEnabled", true));
    }
}
