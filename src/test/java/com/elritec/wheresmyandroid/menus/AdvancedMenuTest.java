/*
 * Checks `AdvancedMenu` as it is opened from `MainMenu`. The tests cover when settings are saved,
 * the pages it opens, the debug code and mail, reset, and coupon codes sent through
 * `HTTPRequestService` to the `BackendServer` provided by the rule. The helpers open the screen
 * through the main menu's own intent and drive dialogs by clicking a row and advancing the main
 * looper. They then look up the `DialogFragment` by tag. Preferences are read back directly to see
 * what the screen stored.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.billing.BillingUtil;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdvancedMenuTest {

    @Rule
    public BackendServerRule server = new BackendServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);

    /**
     * The screen is built from the intent `MainMenu` actually started for a result, so the test
     * fails if the menu row stops routing to `AdvancedMenu`.
     */
    private ActivityController<AdvancedMenu> openFromMainMenu() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.main_menu_advanced_view).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AdvancedMenu.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdvancedMenu.class, request.intent).setup();
    }

    /**
     * Advancing the looper's clock runs tasks posted up to that delay. Passing 0 runs only tasks
     * that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The 200 ms wait lets the fragment transaction and dialog appear before the lookup by tag.
     * Without it, the lookup could return null and the cast would fail.
     */
    private static AlertDialog dialog(AdvancedMenu menu, int row, String tag) {
        menu.findViewById(row).performClick();
        idle(200);
        return (AlertDialog) ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * This types the code straight into the dialog fragment's `codeInput` field and confirms it.
     * The final `idle(0)` runs whatever the confirmation posted.
     */
    private static void enterCode(AdvancedMenu menu, String code) {
        AlertDialog dialog = dialog(menu, R.id.advanced_menu_enter_code_view, "WMD-Enter-Code");
        ((AdvancedMenu.CodeEntryDialog) menu.getSupportFragmentManager().findFragmentByTag("WMD-Enter-Code")).codeInput.setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void settingsAreStoredOnPauseAndPagesOpen() {
        ActivityController<AdvancedMenu> controller = openFromMainMenu();
        AdvancedMenu menu = controller.get();
        menu.findViewById(R.id.advanced_menu_message_system_view).performClick();
        menu.findViewById(R.id.advanced_menu_updates_view).performClick();
        // Item 1 of the unit list is the one stored as "metric".
        dialog(menu, R.id.advanced_menu_unit_view, "WMD-Unit-Selection").getListView().performItemClick(null, 1, 1);
        menu.findViewById(R.id.advanced_menu_terms_view).performClick();
        assertEquals("https://site.example/terms.html", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.advanced_menu_ad_optout_view).performClick();
        assertEquals(app.getString(R.string.advanced_menu_ad_optin_title),
                ((TextView) menu.findViewById(R.id.advanced_menu_ad_optout_textview)).getText().toString());
        // All of the settings asserted below are written only on pause, so reading preferences
        // before `pause` would not show them.
        controller.pause();
        assertFalse(prefs.getBoolean("enable_message_system", true));
        assertTrue(prefs.contains("enable_update_notification_system"));
        assertEquals("metric", prefs.getString("measure_unit", null));
        assertFalse(prefs.getBoolean("locationSharingAccepted", true));
    }

    @Test
    public void debugCodeEnablesTheDebugLogAndItsMail() {
        AdvancedMenu menu = openFromMainMenu().get();
        // Sending the debug log stays disabled until the "debug" code has been entered.
        assertFalse(menu.findViewById(R.id.advanced_menu_send_debug_view).isEnabled());
        enterCode(menu, "debug");
        assertTrue(menu.findViewById(R.id.advanced_menu_send_debug_view).isEnabled());
        prefs.edit().putString("debug_log", "line one\n").commit();
        menu.findViewById(R.id.advanced_menu_send_debug_view).performClick();
        // The mail intent is wrapped in the started intent's `EXTRA_INTENT` extra, as a chooser
        // wraps its target. The log follows a blank line in the body.
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nline one\n"));
    }

    @Test
    public void resetIsNotUndoneWhenTheScreenCloses() {
        // The stored values differ from the defaults, so the reset is visible afterwards.
        prefs.edit().putBoolean("enable_message_system", false).putString("measure_unit", "metric")
                .putString("sim_card_phone_number", "555").commit();
        ActivityController<AdvancedMenu> controller = openFromMainMenu();
        controller.get().findViewById(R.id.advanced_menu_reset_view).performClick();
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(controller.get().isFinishing());
        // Pausing, stopping and destroying the screen after reset must not write back the settings
        // it showed. That is why the defaults, true and "us", are still present and the phone
        // number is gone afterwards.
        controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean("enable_message_system", false));
        assertEquals("us", prefs.getString("measure_unit", null));
        assertFalse(prefs.contains("sim_card_phone_number"));
    }

    @Test
    public void eliteCouponIsRedeemedByTheServerAndItsReplyIsShown() throws Exception {
        final BackendServer.Account account = server.get().addAccount("owner@mail.example", "secret1", "Owner");
        // 86400000 ms is one day, so the account's elite period is still running when the coupon
        // is redeemed.
        account.eliteExpireTime = System.currentTimeMillis() + 86400000L;
        BackendServer.Device device = new BackendServer.Device();
        device.deviceId = "device-1";
        account.devices.put(device.deviceId, device);
        BillingUtil.enableElite(app);
        prefs.edit().putBoolean("is_logged_in", true).putBoolean("is_device_reg", true).putString("com-username", account.userId)
                .putString("com-auth", account.auth).putString("com-device-id", device.deviceId).commit();
        final AdvancedMenu menu = openFromMainMenu().get();
        enterCode(menu, "1year");

        // Entering the coupon starts `HTTPRequestService`. The test runs that service by hand with
        // `handleIntent`, and the reply reaches the screen asynchronously, so `waitFor` polls
        // until the "WMD-Coupon" fragment appears.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(HTTPRequestService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(HTTPRequestService.class, request).handleIntent();
        BackendServerRule.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.getSupportFragmentManager().findFragmentByTag("WMD-Coupon") != null;
            }
        });
        assertTrue(account.couponRedeemed);
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("WMD-Coupon"));
    }

    /**
     * No login or device preferences are stored, so there is no request to send. The code must
     * neither start the service nor leave a progress dialog showing.
     */
    @Test
    public void couponWithoutCommanderLeavesNoProgressDialog() {
        BillingUtil.enableElite(app);
        AdvancedMenu menu = openFromMainMenu().get();
        enterCode(menu, "1year");
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
