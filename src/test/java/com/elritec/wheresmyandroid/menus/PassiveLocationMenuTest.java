/*
 * Checks that the passive location switch is refused without elite. Once allowed, one tap
 * schedules a single upload job at the stored interval and registers location updates, and a
 * second tap removes those updates.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.location.LocationManager;

import androidx.appcompat.widget.SwitchCompat;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassiveLocationMenuTest {

    @Test
    public void eliteSwitchStartsTheUploadJobAtTheStoredIntervalAndOffStopsUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AppUtils.getPrefs(app);
        // A screen built before elite is enabled must refuse the tap with the need-elite toast and
        // leave the switch off.
        PassiveLocationMenu free = Robolectric.buildActivity(PassiveLocationMenu.class).setup().get();
        free.findViewById(R.id.passive_menu_enable_view).performClick();
        assertEquals(app.getString(R.string.need_elite_message), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) free.findViewById(R.id.passive_menu_enable_switch)).isChecked());

        BillingUtil.enableElite(app);
        // Location permissions, background included, and the logged-in device fields are in place
        // before a fresh screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // passiveInterval is 3600000 ms, one hour, and the scheduled job must repeat at exactly
        // that value.
        prefs.edit().putBoolean("is_device_reg", true).putBoolean("is_logged_in", true).putString("com-username", "owner")
                .putString("com-auth", "token").putString("com-device-id", "device").putLong("passiveInterval", 3600000L).commit();
        ActivityController<PassiveLocationMenu> controller = Robolectric.buildActivity(PassiveLocationMenu.class).setup();
        controller.get().findViewById(R.id.passive_menu_enable_view).performClick();
        assertTrue(prefs.getBoolean("passiveEnable", false));
        // Exactly one pending job must exist, so switching on schedules no duplicate.
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(3600000L, jobs.get(0).getIntervalMillis());

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Updates are registered through PendingIntents; the second tap must leave none
        // registered.
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        controller.get().findViewById(R.id.passive_menu_enable_view).performClick();
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
    }
}
