/*
 * Runs the Commander screens that send requests against the server held by BackendServerRule. It
 * then checks both what the server recorded and what the app kept in its preferences. Tests that
 * need a logged-in user skip the login screen: logIn adds the account on the server and writes the
 * same credentials into preferences. Each request starts with a click and is awaited by submit,
 * which returns once the screen finishes or shows a new toast. The screen started next is then
 * read from the activity's shadow, and account and device data are read directly from the server's
 * objects.
 */
package com.telmevio.commander;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.server.BackendServer;
import com.elritec.wheresmyandroid.server.BackendServerRule;
import com.elritec.wheresmyandroid.sideload.R;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Commander jobs that go through the server, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommanderServerTest {
    /**
     * Each test reaches the server through server.get(), and the requests below act on the
     * accounts it holds.
     */
    @Rule
    public BackendServerRule server = new BackendServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Credentials written here are what the screens then read, and what they store after a request
     * is checked here.
     */
    private final SharedPreferences prefs = AppUtils.getPrefs(context);

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks and waits for the answer: the screen finishing or a toast.
     */
    private static void submit(final Activity activity, int id) throws Exception {
        // Counting toasts rather than reading the latest text lets a second submit in the same
        // test wait for a new toast, since the earlier one would otherwise end the wait at once.
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        // The condition covers either ending of a request, the screen finishing or a toast being
        // shown.
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    private static void assertToast(Activity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void assertOpened(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // call reads the next one.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private BackendServer.Account logIn(String email) {
        // abcd is the password the later login steps type; the third argument is passed as null.
        BackendServer.Account account = server.get().addAccount(email, "abcd", null);
        // These keys make the screens treat the app as logged in, and the com-gcm-id value token-1
        // is what add device later sends as the device's cmId.
        prefs.edit().putBoolean("is_logged_in", true).putString("com-username", account.userId)
                .putString("com-auth", account.auth).putString("com-email", email)
                .putString("com-gcm-id", "token-1").commit();
        return account;
    }

    private void assertCredentialsOf(BackendServer.Account account) {
        assertTrue(prefs.getBoolean("is_logged_in", false));
        assertEquals(account.userId, prefs.getString("com-username", null));
        assertEquals(account.auth, prefs.getString("com-auth", null));
        assertEquals(account.email, prefs.getString("com-email", null));
    }

    @Test
    public void signUpCreatesTheAccountAndGoesOnToAddDevice() throws Exception {
        CommanderSignup signup = open(CommanderSignup.class);
        type(signup, R.id.commander_signup_full_name_edittext, "Ann Example");
        type(signup, R.id.commander_signup_email_edittext, "ann@mail.example");
        type(signup, R.id.commander_signup_password_edittext, "abcd");
        type(signup, R.id.commander_signup_retype_password_edittext, "abcd");
        submit(signup, R.id.commander_signup_submit_button);

        // The server stored the full name from the form, and the app now holds the same user id,
        // auth and email that the server issued.
        BackendServer.Account account = server.get().account("ann@mail.example");
        assertEquals("Ann Example", account.fullName);
        assertCredentialsOf(account);
        assertOpened(signup, CommanderAddDevice.class);
    }

    @Test
    public void signUpWithATakenEmailSaysSo() throws Exception {
        // The existing account has a different password, so the sign-up is refused on the email
        // alone and the app stays logged out.
        server.get().addAccount("ann@mail.example", "abcd", null);
        CommanderSignup signup = open(CommanderSignup.class);
        type(signup, R.id.commander_signup_email_edittext, "ann@mail.example");
        type(signup, R.id.commander_signup_password_edittext, "wxyz");
        type(signup, R.id.commander_signup_retype_password_edittext, "wxyz");
        submit(signup, R.id.commander_signup_submit_button);

        assertToast(signup, R.string.commander_signup_email_taken);
        assertFalse(prefs.getBoolean("is_logged_in", false));
    }

    @Test
    public void logInStoresTheCredentialsAndGoesOnToAddDevice() throws Exception {
        BackendServer.Account account = server.get().addAccount("ann@mail.example", "abcd", null);
        CommanderLogin login = open(CommanderLogin.class);
        // The email is typed with spaces around it, and the login still finds the account.
        type(login, R.id.commander_login_email_edittext, " ann@mail.example ");
        type(login, R.id.commander_login_password_edittext, "abcd");
        submit(login, R.id.commander_login_login_button);

        assertCredentialsOf(account);
        assertOpened(login, CommanderAddDevice.class);
    }

    @Test
    public void logInWithAWrongPasswordOrUnknownEmailSaysWhich() throws Exception {
        server.get().addAccount("ann@mail.example", "abcd", null);
        CommanderLogin login = open(CommanderLogin.class);
        type(login, R.id.commander_login_email_edittext, "ann@mail.example");
        // A wrong password gives the password message. A second submit with an unknown email and
        // the same wrong password gives the username message, so the two cases are told apart.
        type(login, R.id.commander_login_password_edittext, "abce");
        submit(login, R.id.commander_login_login_button);
        assertToast(login, R.string.commander_login_err_password);

        type(login, R.id.commander_login_email_edittext, "bob@mail.example");
        submit(login, R.id.commander_login_login_button);
        assertToast(login, R.string.commander_login_err_username);
        assertFalse(prefs.getBoolean("is_logged_in", false));
    }

    @Test
    public void forgotPasswordMailsTheAccount() throws Exception {
        server.get().addAccount("ann@mail.example", "abcd", null);
        CommanderLogin login = open(CommanderLogin.class);
        type(login, R.id.commander_login_email_edittext, "ann@mail.example");
        // Clicking the forgot-password text sends the request for the typed email, and the
        // server's first recorded mail goes to that address.
        submit(login, R.id.commander_login_forgot_password_textview);

        assertToast(login, R.string.commander_login_forgot_password_sent);
        assertEquals("ann@mail.example", server.get().emails().get(0).to);
    }

    @Test
    public void manageLoginAllowsAccessAndGoesBackToManage() throws Exception {
        // Logged in with access off, the manage screen's access button leads to login. A
        // successful login there turns access on and returns to manage, instead of going on to add
        // device as a plain login does.
        logIn("ann@mail.example");
        CommanderUtil.setAccessAllowed(context, false);
        CommanderManage manage = open(CommanderManage.class);
        manage.findViewById(R.id.commander_manage_access_button).performClick();
        CommanderLogin login = Robolectric.buildActivity(CommanderLogin.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        type(login, R.id.commander_login_email_edittext, "ann@mail.example");
        type(login, R.id.commander_login_password_edittext, "abcd");
        submit(login, R.id.commander_login_login_button);

        assertTrue(CommanderUtil.isAccessAllowed(context));
        assertOpened(login, CommanderManage.class);
    }

    @Test
    public void addDeviceRegistersThisDeviceWithItsNameAndToken() throws Exception {
        BackendServer.Account account = logIn("ann@mail.example");
        CommanderAddDevice addDevice = open(CommanderAddDevice.class);
        type(addDevice, R.id.commander_add_device_edittext, "Ann's phone");
        submit(addDevice, R.id.commander_add_device_submit_button);

        // The server keys devices by CommanderUtil.getDeviceId, and the record carries the typed
        // name and the token written by logIn. Meanwhile the app marks itself registered and keeps
        // the name.
        BackendServer.Device device = account.devices.get(CommanderUtil.getDeviceId(context));
        assertEquals("Ann's phone", device.name);
        assertEquals("token-1", device.cmId);
        assertTrue(CommanderUtil.isRegistered(context));
        assertEquals("Ann's phone", prefs.getString("com-device-name", null));
        assertOpened(addDevice, CommanderAllowAccess.class);
    }

    @Test
    public void addDevicePastTheLimitSaysSo() throws Exception {
        BackendServer.Account account = logIn("ann@mail.example");
        // commander_device_limit_free: free accounts have one device
        account.devices.put("other", new BackendServer.Device());
        CommanderAddDevice addDevice = open(CommanderAddDevice.class);
        type(addDevice, R.id.commander_add_device_edittext, "Ann's phone");
        submit(addDevice, R.id.commander_add_device_submit_button);

        // The limit toast comes back, and is_device_reg stays unset, so the app did not record a
        // registration.
        assertToast(addDevice, R.string.commander_device_limit_free);
        assertFalse(prefs.getBoolean("is_device_reg", false));
    }

    @Test
    public void uninstallDeletesTheDeviceOnTheServerAndForgetsTheAccount() throws Exception {
        final BackendServer.Account account = logIn("ann@mail.example");
        final String deviceId = CommanderUtil.getDeviceId(context);
        // The device exists on the server and is flagged as registered in the app, as after a
        // successful add.
        account.devices.put(deviceId, new BackendServer.Device());
        prefs.edit().putBoolean("is_device_reg", true).commit();

        CommanderManage manage = open(CommanderManage.class);
        // Choosing uninstall shows a confirmation dialog once the main looper runs, and its
        // positive button starts the deletion.
        shadowOf(manage).clickMenuItem(R.id.action_uninstall);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records started services without running them, so the test builds
        // HTTPRequestService from the recorded intent and delivers the start command itself.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HTTPRequestService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(HTTPRequestService.class, request).create().startCommand(0, 1);
        // The deletion completes asynchronously, so the wait keeps checking the devices map while
        // holding the server object's monitor.
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.get()) {
                    return !account.devices.containsKey(deviceId);
                }
            }
        });
        assertFalse(account.devices.containsKey(deviceId));
        // Afterwards the app is no longer registered and its auth token is gone. The manage screen
        // has also started an ACTION_UNINSTALL_PACKAGE intent on this package's package: URI.
        assertFalse(CommanderUtil.isRegistered(context));
        assertNull(prefs.getString("com-auth", null));
        Intent uninstall = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + manage.getPackageName(), uninstall.getDataString());
    }
}
