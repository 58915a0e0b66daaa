package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.GeofenceTransitionsService;
import com.elritec.wheresmyandroid.receivers.BootReceiver;
import com.elritec.wheresmyandroid.receivers.UsbReceiver;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GeofenceMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);

    @Before
    public void eliteWithALocationFix() {
        BillingUtil.enableElite(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.6);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        GeofencingApi.geofences.clear();
    }

    private GeofenceMenu openFromMainMenu() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.main_menu_geofence_view).performClick();
        GeofenceMenu menu = Robolectric.buildActivity(GeofenceMenu.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void pinAtTheCurrentLocationIsEnabledAndDisabled() {
        GeofenceMenu menu = openFromMainMenu();
        assertEquals(45.5, menu.locationMarker.getPosition().latitude, 1e-9);
        assertEquals(300, menu.geofenceCircle.getRadius(), 1e-9);

        Button enable = menu.findViewById(R.id.geofence_menu_enable_button);
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("WMD-Time-Picker"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("wmd_stolen_geofence", GeofencingApi.geofences.get(0).getRequestId());
        assertTrue(prefs.getBoolean("geofenceEnabled", false));
        assertEquals("45.5", prefs.getString("geofenceLat", null));
        long expiry = prefs.getLong("geofenceExpireAtTime", 0);
        assertTrue(expiry > System.currentTimeMillis() + 29 * 60 * 1000);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(436));
        assertEquals(expiry, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);

        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GeofencingApi.geofences.isEmpty());
        assertFalse(prefs.getBoolean("geofenceEnabled", true));
        assertEquals(app.getString(R.string.enable), enable.getText().toString());
    }

    @Test
    public void initialFixWindowEndsWithThePauseAndStartsAgainOnResume() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<GeofenceMenu> controller = Robolectric.buildActivity(GeofenceMenu.class).setup();

        controller.pause();
        assertFalse(controller.get().progressDialog.isShowing());
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void expiredFenceIsDroppedOnOpenAndAtBoot() {
        prefs.edit().putBoolean("geofenceEnabled", true).putString("geofenceLat", "1").putString("geofenceLng", "2")
                .putLong("geofenceExpireAtTime", System.currentTimeMillis() - 1000).commit();
        openFromMainMenu();
        assertFalse(prefs.getBoolean("geofenceEnabled", true));

        prefs.edit().putBoolean("geofenceEnabled", true).putLong("geofenceExpireAtTime", System.currentTimeMillis() - 1000)
                .putBoolean("enable_message_system", false).commit();
        BootReceiver.handleDeviceEvent(app, Intent.ACTION_BOOT_COMPLETED);
        assertFalse(prefs.getBoolean("geofenceEnabled", true));
    }

    @Test
    public void leavingTheFenceRunsTheActionsWithTheAutoTheftSwitchOff() {
        prefs.edit().putBoolean("autoTheftEnabled", false).putBoolean("autoTheftActionEmailEnabled", false)
                .putBoolean("autoTheftActionNotificationEnabled", true).putBoolean("autoTheftConditionUsbEnabled", true).commit();
        new UsbReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFalse("other triggers still need the switch", prefs.getBoolean("autoTheftTripped", false));

        Robolectric.buildIntentService(GeofenceTransitionsService.class, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)).handleIntent();
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6574981));
    }
}
