/*
 * Checks how `GpsPassiveReceiver` and `GpsPassiveLocation` store location fixes in
 * `LocationUtils`' history, and when `GpsPassiveUpdater` may upload them. Each test enables
 * passive tracking first. It then either delivers fixes directly to the receiver or feeds them
 * through Robolectric's `LocationManager` and main looper. Afterwards it inspects the stored
 * history.
 */
package com.elritec.wheresmyandroid.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils.LocationUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsPassiveReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPrefs(app);
        prefs.edit().putBoolean("passiveEnable", true).commit();
    }

    /**
     * Only latitude varies between fixes: longitude, 10 m accuracy and the current time stay
     * fixed. One degree of latitude is about 111 km, so 0.00005° is about 5.5 m and 0.01° is about
     * 1.1 km.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * This calls `onHandleIntent` directly on a fresh service, so each fix is processed
     * synchronously within the call.
     */
    private void deliver(Location location) {
        Intent update = new Intent(app, GpsPassiveReceiver.class)
                .setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
        Robolectric.buildService(GpsPassiveReceiver.class, update).create().get().onHandleIntent(update);
    }

    @Test
    public void passiveUpdatesStoreTheFixForUpload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted before updates start, so the receiver can register with the
        // location manager.
        GpsPassiveReceiver.startLocationUpdates(app);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(48.85));
        shadowOf(Looper.getMainLooper()).idle();

        // Location services also tell the receiver of providers turned on or off.
        for (Intent update; (update = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(GpsPassiveReceiver.class, update).create().get().onHandleIntent(update);
        }
        // A single entry tagged "interval" means the simulated fix reached storage through the
        // registered update path.
        assertEquals(1, LocationUtils.loadLocationHistory(app).length());
        assertEquals("interval", LocationUtils.loadLocationHistory(app).getJSONObject(0).getString("source"));
    }

    @Test
    public void bootCaptureStoresTheBestFixOfItsTime() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The capture service is taken from the started-service queue and given a start command,
        // as the system would do.
        GpsPassiveLocation.startService(app, "boot", 60, 5);
        Robolectric.buildService(GpsPassiveLocation.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The rough fix has 500 m accuracy and comes first, so storing the 10 m fix at 48.86 shows
        // the better fix wins rather than the first or the last.
        Location rough = fix(48.85);
        rough.setAccuracy(500);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(rough);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(48.86));
        // The clock moves 61 seconds, one second past the 60 passed to `startService`, so the
        // capture has ended by the time the history is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        JSONObject stored = LocationUtils.loadLocationHistory(app).getJSONObject(0);
        assertEquals(48.86, stored.getDouble("latitude"), 1e-9);
        assertEquals("boot", stored.getString("source"));
    }

    @Test
    public void aFixWithin20MetresOfTheLastIsNotStored() {
        // A zero interval takes time out of the picture, so only distance decides. The fix about
        // 5.5 m away is dropped, and the one about 1.1 km away is kept.
        prefs.edit().putLong("passiveInterval", 0).commit();
        deliver(fix(48.85));
        deliver(fix(48.85005));
        assertEquals(1, LocationUtils.loadLocationHistory(app).length());
        deliver(fix(48.86));
        assertEquals(2, LocationUtils.loadLocationHistory(app).length());
    }

    @Test
    public void aFixWithinThePassiveIntervalIsNotStored() {
        // The interval is left at its default and the second fix is about 11 km away. It is still
        // dropped, which shows the interval rule applies regardless of distance.
        deliver(fix(48.85));
        deliver(fix(48.95));
        assertEquals(1, LocationUtils.loadLocationHistory(app).length());
    }

    @Test
    public void theUploadWaitsBehindTheEliteGate() {
        // These preferences make the device look logged in and registered, so only the elite check
        // can hold the upload back.
        prefs.edit().putBoolean("is_device_reg", true).putBoolean("is_logged_in", true).putString("com-username", "u")
                .putString("com-auth", "a").putString("com-device-id", "d").commit();
        prefs.edit().putLong("passiveInterval", 0).commit();
        deliver(fix(48.85));
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);

        GpsPassiveUpdater.scheduleJob(app);
        // Without elite, nothing is scheduled, `onStartJob` reports no pending work, and the
        // stored fix remains in the history.
        assertEquals(0, jobScheduler.getAllPendingJobs().size());
        assertFalse(Robolectric.buildService(GpsPassiveUpdater.class).create().get().onStartJob(null));
        assertEquals(1, LocationUtils.loadLocationHistory(app).length());

        BillingUtil.enableElite(app);
        GpsPassiveUpdater.scheduleJob(app);
        // Once elite is enabled, the same call schedules the updater's job, identified by its
        // fixed job ID.
        assertEquals(65719684, jobScheduler.getAllPendingJobs().get(0).getId());
    }
}
