/*
 * Runs the app's launch path under Robolectric and reports where it ends up. `launch` follows the
 * chain of activities that finish while handing off to the next one, and returns the screen that
 * stays. The test method optionally marks setup as done before launching. It keeps a
 * `BackendServer` running for the whole run, then prints the final screen's class and its visible
 * texts by walking the view tree with `print`.
 */
package com.elritec.wheresmyandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elritec.wheresmyandroid.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (not part of the test run): launches the app in Robolectric the way
 * the launcher does, follows the screens it hands on to, and prints the one it lands on with its
 * visible texts, with the backend stand-in running. -Dstart.setupDone=true starts it as after setup.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // `Boolean.getBoolean` reads a JVM system property, so leaving `start.setupDone` unset
        // means false. The preference must be committed before `launch`, because the first
        // activity decides its route in `onCreate`.
        if (Boolean.getBoolean("start.setupDone")) {
            AppUtils.getPrefs(app).edit().putBoolean("setup_shown", true).commit();
        }
        BackendServer server = BackendServer.start();
        try {
            Activity screen = launch(app);
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Starts the launcher's activity and each one it hands on to while it finishes itself. */
    public static Activity launch(Application app) throws Exception {
        // If the package has no launcher activity, this is null, the loop never runs and `launch`
        // returns null.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // The loop keeps going while the last screen built is finishing. For example, a launcher
        // activity that finishes in `onCreate` after starting `Welcome` leads to a second pass
        // that builds `Welcome`. `Welcome` is not finishing, so the loop stops there.
        while (intent != null && (screen == null || screen.isFinishing())) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            screen = controller.get();
            // Android runs no further lifecycle step for a screen that finishes in onCreate.
            if (!screen.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            // Idling runs work the screen posted to the main looper, so activities started from
            // posted code are already recorded before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            // This takes the intent off the application's started-activity queue. Null ends the
            // chain, and then a finishing screen can be the one returned.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return screen;
    }

    private static void print(View view) {
        // `isShown` is false when this view or any ancestor is not visible, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // The walk is depth-first, so texts print in layout order. Empty `TextView`s are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
