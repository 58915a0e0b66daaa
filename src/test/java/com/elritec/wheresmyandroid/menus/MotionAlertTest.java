/*
 * Follows motion alert from arming to alarm. MotionAlertMenu starts MotionAlertService after its
 * arm countdown, the service reacts to accelerometer samples, the passcode keypad stops it, and
 * the settings screen stores the delays. Menu and service talk through intents carrying START or
 * STOP extras and through a local broadcast on the menu's action, so tests both send that
 * broadcast and listen for it. Countdowns are driven with waitAndIdle, which moves real time and
 * the main looper together. uncaughtDuring replaces the default uncaught-exception handler while
 * some steps run, to catch crashes on other threads.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.MotionAlertService;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MotionAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the menu and service read; each test commits its values before building the
     * screen or service.
     */
    private final SharedPreferences prefs = AppUtils.getPreferences(app);

    /**
     * Thread.sleep lets real time pass for other threads, and idleFor advances the paused main
     * looper by the same span and runs what came due, so a delay measured on either clock has
     * elapsed afterwards.
     */
    private static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void armingCountsDownToStartAndThePasscodeDisarms() throws Exception {
        // Elite, a passcode and an arm time of 1 are committed first; MainMenu's recorded intent
        // for the motion alert row is then replayed to build the screen.
        BillingUtil.enableElite(app);
        prefs.edit().putString("saved_passcode", "1234").putInt("motionAlertArmTime", 1).commit();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.main_menu_motion_alert_view).performClick();
        MotionAlertMenu menu = Robolectric.buildActivity(MotionAlertMenu.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Arming shows the cancel button at once and starts the service with no extras; the START
        // extra comes only in the next service intent.
        menu.findViewById(R.id.enable_button).performClick();
        assertNotNull(menu.findViewById(R.id.cancel_button));
        assertNull(shadowOf(app).getNextStartedService().getExtras());
        // 1500 ms lets the countdown set to 1 above run out before the next started service is
        // read.
        waitAndIdle(1500);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.telmevio.MotionAlertService.START", false));

        // Broadcasting active-true puts the menu into its armed state, where the keypad takes the
        // disarm code.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.telmevio.MotionAlertMenu.BROADCAST")
                .putExtra("com.telmevio.MotionAlertMenu.BROADCAST_ACTIVE_TRUE", true));
        shadowOf(Looper.getMainLooper()).idle();
        // 1235 is not the saved 1234, so the text box shows the bad-login message.
        for (int key : new int[]{R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_5, R.id.keypad_enter}) {
            menu.findViewById(key).performClick();
        }
        assertEquals(app.getString(R.string.passcode_menu_enter_bad_login),
                ((TextView) menu.findViewById(R.id.passcode_menu_edit_textbox)).getText().toString());
        // The saved code makes the menu send the service a STOP intent.
        for (int key : new int[]{R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4, R.id.keypad_enter}) {
            menu.findViewById(key).performClick();
        }
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.telmevio.MotionAlertService.STOP", false));
    }

    @Test
    public void everyLayoutKeepsTheUpArrow() {
        MotionAlertMenu menu = Robolectric.buildActivity(MotionAlertMenu.class).setup().get();
        // The toolbar must carry a navigation icon whichever layout the menu chose.
        assertNotNull(((Toolbar) menu.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test
    public void movementStartsTheCountdownAndTheAlarmSounds() throws Exception {
        // A disarm time of 1 keeps the countdown after movement within the 1500 ms wait below.
        prefs.edit().putInt("motionAlertDisarmTime", 1).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric offers no accelerometer until one is added, and the service needs it to
        // register a listener.
        shadowOf(sensors).addSensor(accelerometer);
        // create() then startCommand with the START extra arms the service, which must set
        // motionAlertEnabled.
        ServiceController<MotionAlertService> controller = Robolectric.buildService(MotionAlertService.class,
                new Intent().putExtra("com.telmevio.MotionAlertService.START", true)).create().startCommand(0, 1);
        assertTrue(prefs.getBoolean("motionAlertEnabled", false));
        // A one-element array lets the anonymous receiver record the flag; |= keeps it true once
        // any broadcast carried it.
        final boolean[] alarm = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                alarm[0] |= intent.getBooleanExtra("com.telmevio.MotionAlertMenu.BROADCAST_HARD_TRIGGER_HIT", false);
            }
        }, new android.content.IntentFilter("com.telmevio.MotionAlertMenu.BROADCAST"));

        // The phone lies flat when its first sample comes, then it is shaken.
        for (int i = -1; i < 30; i++) {
            // i = -1 sends the flat first sample (0, 0, 9.8); after that x swings between 5 and
            // -5, for example i = 0 gives 5 and i = 1 gives -5, thirty shaken samples in all.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i < 0 ? 0f : i % 2 == 0 ? 5f : -5f, 0f, 9.8f}).build());
        }
        // Movement must bring MotionAlertMenu to the front; after the disarm countdown a broadcast
        // with the hard-trigger flag must have arrived.
        assertEquals(MotionAlertMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitAndIdle(1500);
        assertTrue(alarm[0]);
        // A STOP intent passed straight to onStartCommand must clear motionAlertEnabled; the true
        // default makes a missing key fail too.
        controller.get().onStartCommand(new Intent().putExtra("com.telmevio.MotionAlertService.STOP", true), 0, 2);
        assertFalse(prefs.getBoolean("motionAlertEnabled", true));
    }

    @Test
    public void aStillTiltedPhoneArmedBeforeItsFirstSampleStaysQuiet() {
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildService(MotionAlertService.class,
                new Intent().putExtra("com.telmevio.MotionAlertService.START", true)).create().startCommand(0, 1);
        // Every sample, the first included, is (3, 4, 8): the phone is tilted but never moves from
        // its first reading, so no activity may be started.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{3f, 4f, 8f}).build());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsStoreTheArmDelay() throws Exception {
        ActivityController<MotionAlertSettingsMenu> controller = Robolectric.buildActivity(MotionAlertSettingsMenu.class).setup();
        controller.get().findViewById(R.id.motion_alert_settings_menu_arm_time_view).performClick();
        waitAndIdle(400);
        // The dialog is taken as the latest one shown; its EditText sits two levels down inside
        // the custom panel.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        input.setText("7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored arm time is read only after pause().
        controller.pause();
        assertEquals(7, prefs.getInt("motionAlertArmTime", 0));
    }

    /** Runs the steps and returns what another thread threw meanwhile, or null. */
    static Throwable uncaughtDuring(ThrowingRunnable steps) throws Throwable {
        // An array lets the anonymous handler write the result; a later crash overwrites an
        // earlier one, so only the last is returned.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // As the default handler it sees only threads with no handler of their own; an exception
        // thrown by the steps on this thread propagates from run() instead.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        try {
            steps.run();
        } finally {
            // Restored in finally so the earlier handler is back even when the steps throw.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        return crash[0];
    }

    @Test
    public void leavingRightAfterATimeRowTapDoesNotCrash() throws Throwable {
        // The tap schedules work, then pause, saveInstanceState and stop happen before the 400 ms
        // wait, so that work runs on a stopped screen whose state is saved; nothing may throw on
        // any thread.
        assertNull(uncaughtDuring(() -> {
            ActivityController<MotionAlertSettingsMenu> controller = Robolectric.buildActivity(MotionAlertSettingsMenu.class).setup();
            controller.get().findViewById(R.id.motion_alert_settings_menu_arm_time_view).performClick();
            controller.pause().saveInstanceState(new Bundle()).stop();
            waitAndIdle(400);
        }));
    }

    @Test
    public void armingCountdownComesBackAfterPauseAndCanBeCancelled() throws Exception {
        BillingUtil.enableElite(app);
        prefs.edit().putString("saved_passcode", "1234").putInt("motionAlertArmTime", 1).commit();
        ActivityController<MotionAlertMenu> controller = Robolectric.buildActivity(MotionAlertMenu.class).setup();
        controller.get().findViewById(R.id.enable_button).performClick();
        // The countdown must survive pause and resume, with its cancel button shown again.
        controller.pause().resume();
        assertNotNull(controller.get().findViewById(R.id.cancel_button));
        controller.get().findViewById(R.id.cancel_button).performClick();
        waitAndIdle(1500);
        // Drains every recorded service start; none may carry START, so the cancelled countdown
        // never armed the service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getBooleanExtra("com.telmevio.MotionAlertService.START", false));
        }
    }
}
