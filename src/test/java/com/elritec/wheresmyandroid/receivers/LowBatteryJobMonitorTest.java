/*
 * Tests LowBatteryJobMonitor end to end as the platform would drive it: the job is scheduled,
 * confirmed pending, and then onStartJob is called by hand. setUp posts a sticky battery
 * broadcast, so any battery read through that broadcast sees a discharging device at 4 percent.
 * Each test sets a threshold of 10, so the check always finds the level below it.
 */
package com.elritec.wheresmyandroid.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.features.GpsLocation2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryJobMonitorTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPrefs(app);
        // Level 4 over scale 100 gives 4 percent, below the threshold of 10 used in both tests;
        // the discharging status keeps the once-per-discharge logic in play.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 4)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * Schedules the check as BootReceiver does and runs it as JobScheduler would.
     */
    private void runScheduledCheck() {
        LowBatteryJobMonitor.scheduleJob(app);
        assertEquals(LowBatteryJobMonitor.class.getName(), app.getSystemService(JobScheduler.class)
                .getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob receives null JobParameters, so these tests pass only while the job body does
        // not use its parameters.
        Robolectric.buildService(LowBatteryJobMonitor.class).create().get().onStartJob(null);
    }

    @Test
    public void belowTheThresholdTheGpsFlareIsSentOncePerDischarge() {
        prefs.edit().putBoolean("low_batt_alert_enabled", true).putInt("low_batt_threshold", 10).commit();
        runScheduledCheck();

        Intent flare = shadowOf(app).getNextStartedService();
        assertEquals(GpsLocation2.class.getName(), flare.getComponent().getClassName());
        // The flare must be started with the options value 3 and the sender "Commander".
        assertEquals(3, flare.getIntExtra("com.telmevio.GPSLocation.OPTIONS", 0));
        assertEquals("Commander", flare.getStringExtra("com.telmevio.GPSLocation.FROM"));

        // A second run in the same discharge must start nothing; because the first assertion
        // popped the flare, the null here also shows that the first run started exactly one
        // service.
        runScheduledCheck();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void belowTheAutoTheftThresholdTheLowBatteryTriggerFires() {
        prefs.edit().putBoolean("autoTheftEnabled", true).putBoolean("autoTheftConditionLowBatteryEnabled", true)
                .putInt("autoTheftConditionLowBatteryThreshold", 10).commit();
        runScheduledCheck();
        // autoTheftTripped is the preference the low-battery trigger is expected to set once the
        // level falls below the auto-theft threshold.
        assertTrue(prefs.getBoolean("autoTheftTripped", false));
    }
}
