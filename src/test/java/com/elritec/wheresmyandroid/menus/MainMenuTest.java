/*
 * Starts MainMenu in Robolectric and follows what it launches: each menu row's activity, a redraw
 * after the advanced screen returns, a popup built from intent extras, and the passcode login
 * gate. Started intents are read from the shadow activity and results are fed back with
 * receiveResult. No second activity runs unless a test builds it from the recorded intent.
 * Preference flags the menu depends on are committed before the activity is built or the result is
 * delivered.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderMainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void opensEachScreen() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // rows and screens are parallel arrays: the row at index i must start the class at index
        // i, so both must change together.
        int[] rows = {R.id.main_menu_lock_view, R.id.main_menu_sim_view, R.id.main_menu_passcode_view,
                R.id.main_menu_call_view, R.id.main_menu_activity_log_view, R.id.main_menu_passive_view,
                R.id.main_menu_advanced_view, R.id.main_menu_auto_theft_view, R.id.main_menu_motion_alert_view,
                R.id.main_menu_geofence_view, R.id.main_menu_commander_view};
        Class<?>[] screens = {LockMenu.class, SimMenu.class, Passcode.class, CallMenu.class, ActivityLog.class,
                PassiveLocationMenu.class, AdvancedMenu.class, AutoTheftDetectionMenu.class,
                MotionAlertMenu.class, GeofenceMenu.class, CommanderMainMenu.class};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            // Taking the recorded intent right after each click keeps every row's check on its own
            // launch.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Android runs no further lifecycle step for a screen that finishes in onCreate.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).create();
            if (!screen.get().isFinishing()) {
                // The rest of the setup() steps run only for screens still alive after onCreate.
                screen.start().postCreate(null).resume().visible();
            }
            // Drains posted main-looper work so one screen's delayed tasks finish before the next
            // row is clicked.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void advancedUnlockRedrawsTheMenu() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        controller.get().findViewById(R.id.main_menu_advanced_view).performClick();
        // The advanced screen is started for a result, and the recorded request supplies the
        // intent to answer.
        ShadowActivity.IntentForResult advanced = shadowOf(controller.get()).getNextStartedActivityForResult();
        // versionPro is committed before the result arrives, so the result handling sees it; the
        // content's bottom padding must then be 0.
        AppUtils.getPrefs(controller.get()).edit().putBoolean("versionPro", true).commit();
        shadowOf(controller.get()).receiveResult(advanced.intent, Activity.RESULT_OK, null);
        assertEquals(0, controller.get().findViewById(R.id.content_scrollview).getPaddingBottom());
    }

    @Test
    public void showsTheServerMessagePopup() {
        // The popup is requested through the launch intent's action and extras; the content keeps
        // its trailing space and is compared unchanged.
        Intent popup = new Intent(RuntimeEnvironment.getApplication(), MainMenu.class)
                .setAction("com.telmevio.main.ACTION_POPUP")
                .putExtra("com.telmevio.main.POPUP_TITLE", "News")
                .putExtra("com.telmevio.main.BUNDLE_POPUP_CONTENT", "A new version is out. ")
                .putExtra("com.telmevio.main.BUNDLE_POPUP_URL", "http://site.example/news");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, popup).setup().get();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) menu.getSupportFragmentManager()
                .findFragmentByTag("WMD-Popup")).getDialog();
        assertEquals("A new version is out. ", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button opens the link: after idling, the started intent's data must equal
        // the URL extra.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://site.example/news", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void passcodeGateClosesTheAppWhenLeft() {
        // With a passcode enabled and saved, building MainMenu at once starts the login screen for
        // a result, with TYPE 2.
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_passcode", true).putString("saved_passcode", "1234").commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(2, login.intent.getIntExtra("TYPE", -1));
        // Cancelling that login must make MainMenu finish, so leaving the gate closes the app.
        shadowOf(menu).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }
}
