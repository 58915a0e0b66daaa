/*
 * Opens Commander screens under Robolectric and checks what they do before any request would go
 * out. It covers where the main menu routes, which toast each bad input gives, and what the access
 * and manage screens store and open next. Account state is set by committing flags to the app's
 * preferences before a screen is routed to. Started activities are read back from the Robolectric
 * shadow of the screen that launched them.
 */
package com.telmevio.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.setupmenus.Finish;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Commander screens that need no server (routing, input checks, access, manage). */
@RunWith(RobolectricTestRunner.class)
public class CommanderScreensTest {

    /**
     * Carried by an intent to mark the setup flow; the main menu passes it on to the login screen
     * it starts.
     */
    private static final String SETUP = "com.telmevio.ACTION_SETUP_MENU";

    private static SharedPreferences prefs() {
        return AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup takes the screen through create, start, resume and visible, so its views are laid out
     * before the test types or clicks.
     */
    private static <T extends Activity> T open(Class<T> screen, String action) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).setAction(action))
                .setup().get();
    }

    private static Intent route(String action) {
        // Gives null when the main menu started no screen.
        return shadowOf(open(CommanderMainMenu.class, action)).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The toast of a rejected input, with no request under way (its progress dialog never showed). */
    private static void assertRejected(Activity activity, int submitId, int messageId) {
        activity.findViewById(submitId).performClick();
        assertEquals(activity.getString(messageId), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainMenuRoutesByAccountState() {
        // With no action and no token stored yet, the menu starts nothing and shows the token
        // toast.
        assertNull(route(null));
        assertEquals("Invalid FCM token. Please try again.", ShadowToast.getTextOfLatestToast());
        // Idling the main looper lets the pending token request finish and store the id, which the
        // later routes need.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CommanderUtil.getGcmId(RuntimeEnvironment.getApplication()).isEmpty());

        // When logged out, SETUP leads to the login screen with the action passed on and
        // FLAG_ACTIVITY_NO_HISTORY set, so login is not kept on the back stack once left.
        Intent login = route(SETUP);
        assertEquals(CommanderLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(SETUP, login.getAction());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // The flags build on each other. Logged in without a device leads to add device. With the
        // device registered as well, SETUP leads to Finish while no action leads to the manage
        // screen.
        prefs().edit().putBoolean("is_logged_in", true).commit();
        assertEquals(CommanderAddDevice.class.getName(), route(SETUP).getComponent().getClassName());

        prefs().edit().putBoolean("is_device_reg", true).commit();
        assertEquals(Finish.class.getName(), route(SETUP).getComponent().getClassName());
        assertEquals(CommanderManage.class.getName(), route(null).getComponent().getClassName());
    }

    @Test
    public void signupChecksItsFieldsBeforeSending() {
        CommanderSignup signup = open(CommanderSignup.class, null);
        View email = signup.findViewById(R.id.commander_signup_email_edittext);
        // A positive width shows that setup laid the screen out.
        assertTrue(email.getWidth() > 0);

        // The checks run in the order email, password length, then retyped match. abc fails on
        // length even though the retype field is still empty, abcd passes that check, and only
        // then is the mismatch with abce reported.
        type(signup, R.id.commander_signup_email_edittext, "not-an-address");
        assertRejected(signup, R.id.commander_signup_submit_button, R.string.commander_signup_email_invalid);
        type(signup, R.id.commander_signup_email_edittext, "ann@mail.example");
        type(signup, R.id.commander_signup_password_edittext, "abc");
        assertRejected(signup, R.id.commander_signup_submit_button, R.string.commander_signup_password_short);
        type(signup, R.id.commander_signup_password_edittext, "abcd");
        type(signup, R.id.commander_signup_retype_password_edittext, "abce");
        assertRejected(signup, R.id.commander_signup_submit_button, R.string.commander_signup_password_no_match);
    }

    @Test
    public void loginAsksForEmailAndPassword() {
        CommanderLogin login = open(CommanderLogin.class, null);
        // With both fields blank, the email message comes first; the blank password is reported
        // only once an email is typed.
        assertRejected(login, R.id.commander_login_login_button, R.string.commander_login_email_blank);
        type(login, R.id.commander_login_email_edittext, "ann@mail.example");
        assertRejected(login, R.id.commander_login_login_button, R.string.commander_login_password_blank);
    }

    @Test
    public void addDeviceStripsIllegalCharactersWithoutSending() {
        CommanderAddDevice addDevice = open(CommanderAddDevice.class, null);
        // After the rejection, the field holds AppUtils.stripIllegalChars of the typed text, and <
        // is among the characters removed.
        type(addDevice, R.id.commander_add_device_edittext, "Ann's <phone>");
        assertRejected(addDevice, R.id.commander_add_device_submit_button, R.string.commander_add_device_illegal_char);
        String stripped = ((TextView) addDevice.findViewById(R.id.commander_add_device_edittext)).getText().toString();
        assertEquals(AppUtils.stripIllegalChars("Ann's <phone>"), stripped);
        assertFalse(stripped.contains("<"));
    }

    @Test
    public void allowAccessStoresTheAnswerAndGoesOn() {
        // The next screen follows from the action, not from the answer: in the setup flow No still
        // leads to Finish, and outside it Yes leads to the manage screen. Either answer is stored
        // where CommanderUtil.isAccessAllowed reads it.
        CommanderAllowAccess setupScreen = open(CommanderAllowAccess.class, SETUP);
        setupScreen.findViewById(R.id.commander_allow_access_no_button).performClick();
        assertFalse(CommanderUtil.isAccessAllowed(setupScreen));
        assertEquals(Finish.class.getName(), shadowOf(setupScreen).getNextStartedActivity().getComponent().getClassName());

        CommanderAllowAccess screen = open(CommanderAllowAccess.class, null);
        screen.findViewById(R.id.commander_allow_access_yes_button).performClick();
        assertTrue(CommanderUtil.isAccessAllowed(screen));
        assertEquals(CommanderManage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageShowsAccountAndReauthenticatesToAllowAccess() {
        // The manage screen shows the email and device name read from these preference keys.
        prefs().edit().putString("com-email", "ann@mail.example").putString("com-device-name", "Ann's phone").commit();
        CommanderManage manage = open(CommanderManage.class, null);
        assertTrue(((TextView) manage.findViewById(R.id.commander_manage_email_textview)).getText().toString().contains("ann@mail.example"));
        assertTrue(((TextView) manage.findViewById(R.id.commander_manage_device_textview)).getText().toString().contains("Ann's phone"));

        // A click on the access button never turns access on: after it, access reads as off, and
        // the next click opens the login screen.
        manage.findViewById(R.id.commander_manage_access_button).performClick();
        assertFalse(CommanderUtil.isAccessAllowed(manage));
        manage.findViewById(R.id.commander_manage_access_button).performClick();
        Intent login = shadowOf(manage).getNextStartedActivity();
        assertEquals(CommanderLogin.class.getName(), login.getComponent().getClassName());
        // The login screen is started with the manage action, and when opened from that intent it
        // hides its sign-up button.
        assertEquals("com.telmevio.ACTION_COMMANDER_MANAGE", login.getAction());
        CommanderLogin screen = Robolectric.buildActivity(CommanderLogin.class, login).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.commander_login_signup_button).getVisibility());
    }
}
