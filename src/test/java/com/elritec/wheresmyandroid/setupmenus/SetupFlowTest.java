/*
 * Robolectric walkthrough of the first-run setup: Main opens Welcome, then Permissions, the
 * CommanderMainMenu router, CommanderLogin or CommanderSignup, Finish, and finally MainMenu. Each
 * step is reached with next(), which pops the intent the previous activity started, checks its
 * class and builds the new activity from it, so the tests follow real navigation instead of
 * launching pages directly. Dialogs are found by fragment tag only after the main looper is idled,
 * and helpers such as permissionsPage, consentDialog, backgroundLocationDialog and loginPage stack
 * on one another to reach deeper steps. Results are read from the shared preferences, ElnezoSDK's
 * last consent, the AppEvents log and the WorkManager heartbeat work.
 */
package com.elritec.wheresmyandroid.setupmenus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elnezo.cuebiqsdk.ElnezoSDK;
import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.Main;
import com.elritec.wheresmyandroid.menus.AdvancedMenu;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderLogin;
import com.telmevio.commander.CommanderMainMenu;
import com.telmevio.commander.CommanderSignup;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The setup pages run from Main on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    /**
     * JUnit builds a new instance for every test, so this captures the default locale before the
     * test's own setDefault, and restoreLocale puts it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static SharedPreferences prefs() {
        return AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Robolectric's main looper is paused, so dialog fragment commits and posted callbacks run
     * only when this is called.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that {@code from} started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so a second next() on the same
        // activity sees that activity's following start, which loginPage relies on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so side effects of the page's startup, such as
        // writing measure_unit, are done before this returns.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // DialogFragment.show commits asynchronously, so without this idle findFragmentByTag would
        // still return null.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // Idling after the click lets the listener's follow-up work, such as the next dialog or
        // activity start, happen before the caller asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    static Permissions permissionsPage() {
        // On a fresh install Main forwards to Welcome, and Welcome's Next button opens
        // Permissions.
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        welcome.findViewById(R.id.setup_next_button).performClick();
        return next(welcome, Permissions.class);
    }

    static void grantAll() {
        // With every permission already granted, Next on the permissions page makes no request and
        // shows no background-location dialog, so it goes straight to the sharing consent dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG);
    }

    /** Permissions page with everything granted, Next pressed: the consent dialog is up. */
    static AlertDialog consentDialog(Permissions page) {
        grantAll();
        page.findViewById(R.id.setup_next_button).performClick();
        return dialog(page, "LocationSharingDialog");
    }

    @Test
    public void welcomeShowsFirstPageStoresUnitAndOpensPermissions() {
        // Locale.US yields "us", but in the test below Locale("es", "US") has the same country and
        // yields "metric", so the choice does not rest on the country alone.
        Locale.setDefault(Locale.US);
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        assertEquals(welcome.getString(R.string.setup_page_welcome_title), text(welcome, R.id.toolbar_title_textview));
        assertEquals("1 of 4", text(welcome, R.id.setup_page_number));
        assertEquals("us", prefs().getString("measure_unit", null));

        welcome.findViewById(R.id.setup_next_button).performClick();
        next(welcome, Permissions.class);
    }

    @Test
    public void welcomeStoresMetricForOtherLocales() {
        Locale.setDefault(new Locale("es", "US"));
        // Welcome is built directly because the unit is written while the page starts, with no
        // Next press needed.
        Robolectric.buildActivity(Welcome.class).setup();
        assertEquals("metric", prefs().getString("measure_unit", null));
    }

    @Test
    public void toolbarTapSkipsSetup() {
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        // Tapping the toolbar skips setup: it must set setup_shown, finish Welcome and open
        // MainMenu.
        welcome.findViewById(R.id.toolbar).performClick();
        assertTrue(prefs().getBoolean("setup_shown", false));
        assertTrue(welcome.isFinishing());
        next(welcome, MainMenu.class);
    }

    /** Next pressed, fine location granted and background not: the follow-up explanation is up. */
    static AlertDialog backgroundLocationDialog(Permissions page) {
        // No permissions are granted beforehand, so Next issues a runtime request whose code and
        // contents are checked below.
        page.findViewById(R.id.setup_next_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(43630, request.requestCode);
        // Only three of the requested permissions are checked, so adding more to the request keeps
        // this passing.
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.SEND_SMS)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int[] results = new int[request.requestedPermissions.length];
        // The results array is all zeros, which equals PERMISSION_GRANTED; the background dialog
        // still appears because only fine location is granted on the application, so the page goes
        // by that state rather than by this array.
        page.onRequestPermissionsResult(43630, request.requestedPermissions, results);
        return dialog(page, "WMD-Permission-Dialog");
    }

    @Test
    public void permissionsPageDrawsItsIconsAndCancelOnBackgroundLocationGoesOn() throws Exception {
        Permissions page = permissionsPage();
        assertEquals("2 of 4", text(page, R.id.setup_page_number));
        TextView icon = page.findViewById(R.id.setup_permissions_loc_icon_textview);
        // assertSame passes only if FontLoader returns the same Typeface instance the page set on
        // the view, so it depends on the loader caching typefaces.
        assertSame(com.elritec.wheresmyandroid.WheresMyAndroidUtils.FontLoader.loadTypeface(page, "fontawesome-webfont.ttf"), icon.getTypeface());
        assertTrue(page.findViewById(R.id.setup_permissions_sms_container).isShown());
        // each icon is a character of the bundled font, and no two are the same
        java.awt.Font font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, page.getAssets().open("fontawesome-webfont.ttf"));
        java.util.Set<String> icons = new java.util.HashSet<>();
        for (int id : new int[]{R.string.setup_permissions_loc_icon, R.string.setup_permissions_sms_icon,
                R.string.setup_permissions_contacts_icon, R.string.setup_permissions_camera_icon}) {
            assertEquals(page.getString(id), -1, font.canDisplayUpTo(page.getString(id)));
            // Set.add returns false for a repeat, which catches two icons mapped to the same
            // character.
            assertTrue(icons.add(page.getString(id)));
        }

        // Cancelling the background-location explanation must not stop setup; the consent dialog
        // follows.
        click(backgroundLocationDialog(page), DialogInterface.BUTTON_NEGATIVE);
        dialog(page, "LocationSharingDialog");
    }

    @Test
    public void backOnBackgroundLocationDialogGoesOn() {
        Permissions page = permissionsPage();
        backgroundLocationDialog(page).onBackPressed();
        dialog(page, "LocationSharingDialog");
    }

    @Test
    public void acceptingSharingRecordsConsent() throws Exception {
        Permissions page = permissionsPage();
        AlertDialog consent = consentDialog(page);
        // This is the default decline label; californiaGetsTheCcpaDeclineText expects a different
        // one when the device is placed in California.
        assertEquals(page.getString(R.string.setup_page_permissions_location_sharing_dialog_neg),
                consent.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(consent, DialogInterface.BUTTON_POSITIVE);

        String text = page.getString(R.string.setup_page_permissions_location_sharing_dialog_message);
        assertTrue(prefs().getBoolean("locationSharingAccepted", false));
        // Only that some positive timestamp was written is checked, not its value.
        assertTrue(prefs().getLong("locationSharingAcceptedDate", 0) > 0);
        assertEquals("CONSENT_NOTICE", prefs().getString("locationSharingElnezoMethod", null));
        assertEquals(text, prefs().getString("locationSharingElnezoText", null));
        // The Consent comparison relies on ElnezoSDK.Consent equality over granted flag, flow and
        // text.
        assertEquals(new ElnezoSDK.Consent(true, ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE, text),
                ElnezoSDK.getLastConsent());
        // get(0) expects the sharing event to be the first AppEvents log entry in this test.
        assertEquals("enableLocationSharing", ShadowLog.getLogsForTag("AppEvents").get(0).msg);
        assertTrue(sense360OptedIn());
    }

    @Test
    public void decliningSharingRecordsTheRefusalAndOptsOut() throws Exception {
        Permissions page = permissionsPage();
        AlertDialog consent = consentDialog(page);
        // The user is opted in first so that the decline's opt-out can be observed as a change.
        Sense360.userOptIn(page);
        assertTrue(sense360OptedIn());
        click(consent, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(prefs().getBoolean("locationSharingAccepted", true));
        assertTrue(prefs().getLong("locationSharingAcceptedDate", 0) > 0);
        assertEquals("CONSENT_NOTICE", prefs().getString("locationSharingElnezoMethod", null));
        assertFalse(ElnezoSDK.getLastConsent().getGranted());
        assertEquals("disableLocationSharing", ShadowLog.getLogsForTag("AppEvents").get(0).msg);
        assertFalse(sense360OptedIn());
        // After a decline the flow still continues to the battery optimisation dialog.
        dialog(page, "WMD-RequestToChangeSystemSettingDialog");
    }

    @Test
    public void backOnConsentDialogDeclinesAndGoesOn() {
        Permissions page = permissionsPage();
        // Back on the consent dialog counts as a decline: it writes locationSharingAccepted as
        // false and continues.
        consentDialog(page).onBackPressed();
        idle();

        assertFalse(prefs().getBoolean("locationSharingAccepted", true));
        dialog(page, "WMD-RequestToChangeSystemSettingDialog");
    }

    /** A geocoder that places every point in California. */
    @Implements(Geocoder.class)
    public static class CaliforniaGeocoder {
        /**
         * For any coordinates the shadow returns a single US address in California, so any reverse
         * lookup the page performs places the device there.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAdminArea("California");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CaliforniaGeocoder.class)
    public void californiaGetsTheCcpaDeclineText() {
        // A last known GPS fix with the current time is seeded; through CaliforniaGeocoder it
        // resolves to California, for which the consent dialog must use the CCPA decline label.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.77);
        location.setLongitude(-122.42);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Permissions page = permissionsPage();
        assertEquals(page.getString(R.string.setup_page_permissions_location_sharing_dialog_neg_ccpa),
                consentDialog(page).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void batteryDialogOpensTheSystemRequestThenCommander() {
        Permissions page = permissionsPage();
        click(consentDialog(page), DialogInterface.BUTTON_POSITIVE);
        click(dialog(page, "WMD-RequestToChangeSystemSettingDialog"), DialogInterface.BUTTON_POSITIVE);
        // A positive dismiss_battery_opt_dialog value records when the battery dialog was
        // answered.
        assertTrue(prefs().getLong("dismiss_battery_opt_dialog", -1) > 0);

        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        // The system request asks to ignore battery optimisations for this package, named in a
        // package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals("package:" + page.getPackageName(), request.intent.getDataString());
        // A cancelled result from the system screen must still lead on to the Commander router.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        Intent commander = shadowOf(page).getNextStartedActivity();
        assertEquals(CommanderMainMenu.class.getName(), commander.getComponent().getClassName());
        // The setup action tells CommanderMainMenu that it was opened from setup rather than from
        // the menus.
        assertEquals("com.telmevio.ACTION_SETUP_MENU", commander.getAction());
    }

    @Test
    public void backOnBatteryDialogGoesOnToCommander() {
        Permissions page = permissionsPage();
        click(consentDialog(page), DialogInterface.BUTTON_POSITIVE);
        dialog(page, "WMD-RequestToChangeSystemSettingDialog").onBackPressed();
        idle();
        next(page, CommanderMainMenu.class);
    }

    /** Setup from Main to the Commander login, sharing accepted, battery request declined. */
    static CommanderLogin loginPage() {
        Permissions page = permissionsPage();
        click(consentDialog(page), DialogInterface.BUTTON_POSITIVE);
        // Declining the battery request skips the system screen and goes straight to the router.
        click(dialog(page, "WMD-RequestToChangeSystemSettingDialog"), DialogInterface.BUTTON_NEGATIVE);

        // no FCM token yet: the router fetches one and closes, back to the permissions page
        CommanderMainMenu router = next(page, CommanderMainMenu.class);
        assertTrue(router.isFinishing());
        assertNull(shadowOf(router).getNextStartedActivity());

        // Pressing Next again reaches the router a second time, and now it forwards to
        // CommanderLogin, so the token fetch from the first visit has completed by this point.
        page.findViewById(R.id.setup_next_button).performClick();
        return next(next(page, CommanderMainMenu.class), CommanderLogin.class);
    }

    static boolean sense360OptedIn() throws Exception {
        // Any heartbeat work that is not finished counts as opted in; cancelled work is finished,
        // so cancelAllWorkByTag makes this false until work is enqueued again.
        for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(HeartbeatWorker.TAG).get()) {
            if (!work.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void commanderStepOpensLoginOnceATokenIsThere() {
        CommanderLogin login = loginPage();
        // The setup action must be passed on from the router to the login page.
        assertEquals("com.telmevio.ACTION_SETUP_MENU", login.getIntent().getAction());
        assertEquals("3 of 4", text(login, R.id.setup_page_number));
    }

    @Test
    public void finishEndsSetupThenMainOpensMainMenuAndOptsIn() throws Exception {
        CommanderLogin login = loginPage();
        // In setup mode, cancelling signup moves forward to Finish instead of returning to login.
        login.findViewById(R.id.commander_login_signup_button).performClick();
        CommanderSignup signup = next(login, CommanderSignup.class);
        signup.findViewById(R.id.commander_signup_cancel_button).performClick();
        Finish finish = next(signup, Finish.class);
        assertEquals("4 of 4", text(finish, R.id.setup_page_number));
        finish.findViewById(R.id.setup_next_button).performClick();
        assertTrue(prefs().getBoolean("setup_shown", false));
        next(finish, MainMenu.class);

        // The heartbeat work is cancelled so that the later opt-in check can pass only if Main,
        // now past setup, enqueues it again.
        WorkManager.getInstance(finish).cancelAllWorkByTag(HeartbeatWorker.TAG);
        // With setup_shown set, Main skips Welcome and opens MainMenu directly.
        next(Robolectric.buildActivity(Main.class).setup().get(), MainMenu.class);
        assertTrue(sense360OptedIn());
    }

    @Test
    public void advancedScreenRecordsSettingsThenExpansionNotice() {
        Welcome welcome = next(Robolectric.buildActivity(Main.class).setup().get(), Welcome.class);
        welcome.findViewById(R.id.toolbar).performClick();
        MainMenu menu = next(welcome, MainMenu.class);
        menu.findViewById(R.id.main_menu_advanced_view).performClick();
        AdvancedMenu advanced = next(menu, AdvancedMenu.class);

        // The opt-out row toggles sharing: the first tap turns it off and records the SETTINGS
        // method, and the second turns it on again and records EXPANSION_NOTICE, both in
        // preferences and in ElnezoSDK's last consent.
        advanced.findViewById(R.id.advanced_menu_ad_optout_view).performClick();
        assertFalse(prefs().getBoolean("locationSharingAccepted", true));
        assertEquals("SETTINGS", prefs().getString("locationSharingElnezoMethod", null));
        advanced.findViewById(R.id.advanced_menu_ad_optout_view).performClick();
        assertTrue(prefs().getBoolean("locationSharingAccepted", false));
        assertEquals("EXPANSION_NOTICE", prefs().getString("locationSharingElnezoMethod", null));
        assertEquals(ElnezoSDK.RegulationConsentFlow.EXPANSION_NOTICE, ElnezoSDK.getLastConsent().getFlow());
    }
}
