/*
 * Exercises the passcode screens. Passcode toggles the feature and picks a recovery address.
 * PasscodeEditMenu, chosen by its TYPE extra, sets, confirms or checks a code typed on its keypad.
 * A new code is confirmed by a second PasscodeEditMenu started for a result, whose OK result is
 * handed back to the first by hand. BackendServerRule provides a server whose received emails the
 * tests poll, so the forgotten-code mail can be read and its code typed back.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.server.BackendServer;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    @Rule
    public BackendServerRule server = new BackendServerRule();

    /**
     * Indexed by digit value, so KEYS[3] is the keypad_3 id.
     */
    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPrefs(context);

    /**
     * Each character picks KEYS[digit - '0'], so '7' gives index 7; only the characters 0 to 9
     * fall inside the array. Enter is pressed once after the last digit.
     */
    private static void type(Activity keypad, String code) {
        for (char digit : code.toCharArray()) {
            keypad.findViewById(KEYS[digit - '0']).performClick();
        }
        keypad.findViewById(R.id.passcode_menu_keypad_enter_button).performClick();
    }

    @Test
    public void switchingOnWithoutPasscodeSetsAndConfirmsOne() {
        ActivityController<Passcode> controller = Robolectric.buildActivity(Passcode.class).setup();
        controller.get().findViewById(R.id.passcode_menu_enable_view).performClick();
        // Switching on with no code saved starts the edit screen with TYPE 0.
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(0, edit.getIntExtra("TYPE", -1));

        PasscodeEditMenu set = Robolectric.buildActivity(PasscodeEditMenu.class, edit).setup().get();
        type(set, "1234");
        // The first code starts a confirm screen for a result, which is built from the recorded
        // intent.
        ShadowActivity.IntentForResult confirm = shadowOf(set).getNextStartedActivityForResult();
        PasscodeEditMenu again = Robolectric.buildActivity(PasscodeEditMenu.class, confirm.intent).setup().get();
        // A mismatch toasts and keeps the confirm screen open, so the matching code is typed into
        // the same one.
        type(again, "1235");
        assertEquals(again.getString(R.string.passcode_menu_confirm_no_match), ShadowToast.getTextOfLatestToast());
        type(again, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The OK result is passed to the first screen by hand, and that screen must then finish.
        shadowOf(set).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertTrue(set.isFinishing());

        // After pause and resume the code row must read as change, with the code and enabled flag
        // stored.
        controller.pause().resume();
        assertEquals(context.getString(R.string.passcode_menu_change),
                ((TextView) controller.get().findViewById(R.id.passcode_menu_code_textview)).getText().toString());
        assertEquals("1234", prefs.getString("saved_passcode", null));
        assertTrue(prefs.getBoolean("enable_passcode", false));
    }

    @Test
    public void forgotPasscodeAddressIsStored() {
        // One verified address is seeded so the forgot-address list shows it at position 0.
        prefs.edit().putString("verifiedEmails", "kin@mail.example").commit();
        ActivityController<Passcode> controller = Robolectric.buildActivity(Passcode.class).setup();
        Passcode menu = controller.get();
        menu.findViewById(R.id.passcode_menu_address_view).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        AlertDialog dialog = BaseMenuTest.dialog(menu, "WMD-Forgot-Address");
        // Picking item 0 fills the summary with the formatted address; passcode_email is read back
        // after pause().
        shadowOf(dialog.getListView()).performItemClick(0);
        assertEquals(String.format(menu.getString(R.string.passcode_menu_forgot_address), "kin@mail.example"),
                ((TextView) menu.findViewById(R.id.passcode_menu_address_summary_textview)).getText().toString());
        controller.pause();
        assertEquals("kin@mail.example", prefs.getString("passcode_email", null));
    }

    @Test
    public void loginRefusesWrongCodesFiresTheTriggerAndAcceptsTheMailedCode() throws Exception {
        // The auto-theft flags with the passcode condition make failed logins fire a trigger;
        // com-email is where the forgot-code mail goes.
        prefs.edit().putString("saved_passcode", "1234").putBoolean("autoTheftEnabled", true)
                .putBoolean("autoTheftConditionPasscodeEnabled", true).putString("com-email", "owner@mail.example").commit();
        PasscodeEditMenu login = Robolectric.buildActivity(PasscodeEditMenu.class,
                new Intent(context, PasscodeEditMenu.class).putExtra("TYPE", 2)).setup().get();
        // Three wrong codes keep the login open showing the bad-login text, and the response log
        // must then end with TRIGGER_PASSCODE.
        for (int i = 0; i < 3; i++) {
            type(login, "1111");
        }
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.passcode_menu_enter_bad_login),
                ((TextView) login.findViewById(R.id.passcode_menu_edit_desc)).getText().toString());
        assertTrue(prefs.getString("response_log", "").endsWith("TRIGGER_PASSCODE"));

        View forgot = login.findViewById(R.id.passcode_menu_forgot_textview);
        // The forgot link shows after the failures; tapping it toasts and sends a mail through the
        // backend.
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        assertEquals(login.getString(R.string.passcode_menu_enter_forgot_toast), ShadowToast.getTextOfLatestToast());
        final String subject = login.getString(R.string.passcode_menu_enter_forgot_subject);
        // The mail reaches the server asynchronously, so waitFor polls until one with the expected
        // subject is in.
        BackendServerRule.waitFor(() -> mailed(subject) != null);
        BackendServer.Email mail = mailed(subject);
        assertEquals("owner@mail.example", mail.to);
        // The regex keeps the first run of digits and drops the rest, so a body such as "Code:
        // 4821." becomes "4821", which type() then enters.
        type(login, mail.body.replaceAll("\\D*(\\d+).*", "$1"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * Returns the first received email with a matching subject, or null while none has arrived.
     */
    private BackendServer.Email mailed(String subject) {
        for (BackendServer.Email mail : server.get().emails()) {
            if (subject.equals(mail.subject)) {
                return mail;
            }
        }
        return null;
    }
}
