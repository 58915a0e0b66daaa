/*
 * Covers the SIM change alert. SimMenu stores the enable flag, the SIM serial and phone number
 * read from TelephonyManager, and the address alerts go to. BootReceiver then compares the stored
 * serial with the current one and mails the chosen address when they differ. Dialogs are opened by
 * tapping a row, idling 200 ms and fetching the fragment by tag, and text dialogs are answered
 * through the EditText at the top of their custom panel. The BackendServerRule server collects
 * outgoing mail, which the tests poll for codes and alerts.
 */
package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.receivers.BootReceiver;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimMenuTest {
    @Rule
    public BackendServerRule server = new BackendServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPrefs(context);

    /**
     * The 200 ms idle lets the tap's delayed work run before the dialog is looked up by tag.
     */
    private static AlertDialog openRow(SimMenu menu, int row, String tag) {
        menu.findViewById(row).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return BaseMenuTest.dialog(menu, tag);
    }

    /**
     * The EditText is the custom panel's first child; after the positive click the looper is
     * drained so the answer is handled before returning.
     */
    private static void enter(AlertDialog dialog, String text) {
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SimMenu menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void storesSwitchPhoneDataAndAlertAddress() {
        // com-email backs the commander entry of the address list, and verifiedEmails the second
        // entry.
        prefs.edit().putString("com-email", "owner@mail.example").putString("verifiedEmails", "kin@mail.example").commit();
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setSimSerialNumber("8901");
        telephony.setLine1Number("5551234");
        ActivityController<SimMenu> controller = Robolectric.buildActivity(SimMenu.class).setup();
        SimMenu menu = controller.get();
        // The summary formats the serial and then the number, both read from the shadow telephony
        // service when the screen is built.
        assertEquals(String.format(menu.getString(R.string.sim_menu_phone_data_summary), "8901", "5551234"),
                text(menu, R.id.sim_menu_phone_data_summary_textview));
        menu.findViewById(R.id.sim_menu_enable_view).performClick();

        // The serial changes under the open screen; clicking the third child of the phone-data
        // dialog's content must make the summary show it.
        telephony.setSimSerialNumber("8902");
        AlertDialog phoneData = openRow(menu, R.id.sim_menu_phone_data_view, "WMD-Phone-Data");
        ((ViewGroup) ((ViewGroup) phoneData.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(2).performClick();
        assertTrue(text(menu, R.id.sim_menu_phone_data_summary_textview).contains("8902"));

        AlertDialog sendTo = openRow(menu, R.id.sim_menu_address_view, "WMD-Send-To-Address");
        // Item 0 is the commander entry labelled with com-email; item 1, the verified address, is
        // the one chosen.
        assertEquals("Commander Email (owner@mail.example)", sendTo.getListView().getItemAtPosition(0));
        shadowOf(sendTo.getListView()).performItemClick(1);
        assertEquals("kin@mail.example", text(menu, R.id.sim_menu_address_summary_textview));

        // All four values are read back after pause(), the serial being the re-read 8902.
        controller.pause();
        assertTrue(prefs.getBoolean("sim_card_sim_enabled", false));
        assertEquals("8902", prefs.getString("sim_card_sim_number", null));
        assertEquals("5551234", prefs.getString("sim_card_phone_number", null));
        assertEquals("kin@mail.example", prefs.getString("sim_card_send_to_adress", null));
    }

    @Test
    public void addedAddressIsVerifiedByTheMailedCodeStoredAndChosen() throws Exception {
        ActivityController<SimMenu> controller = Robolectric.buildActivity(SimMenu.class).setup();
        SimMenu menu = controller.get();
        AlertDialog sendTo = openRow(menu, R.id.sim_menu_address_view, "WMD-Send-To-Address");
        // The last list entry adds an address and opens a dialog tagged SimCard.
        shadowOf(sendTo.getListView()).performItemClick(sendTo.getListView().getCount() - 1);

        // Entering the address makes the server mail it a code; the same tag then holds the code
        // prompt, answered with the digits cut from the body.
        enter(BaseMenuTest.dialog(menu, "SimCard"), "new@mail.example");
        BackendServerRule.waitFor(() -> !server.get().emails().isEmpty());
        BackendServer.Email mail = server.get().emails().get(0);
        assertEquals("new@mail.example", mail.to);
        enter(BaseMenuTest.dialog(menu, "SimCard"), mail.body.replaceAll("\\D*(\\d+).*", "$1"));

        assertEquals("new@mail.example", text(menu, R.id.sim_menu_address_summary_textview));
        // Once verified, the address is the only entry in the stored email list and the chosen
        // one.
        assertEquals(Arrays.asList("new@mail.example"), Arrays.asList(AppUtils.getEmailList(context)));
        controller.pause();
        assertEquals("new@mail.example", prefs.getString("sim_card_send_to_adress", null));
    }

    @Test
    public void bootAlertsTheChosenAddressOnlyWhenTheSimChanged() throws Exception {
        // The stored address Commander_Email stands for com-email, which is where the alert must
        // arrive.
        prefs.edit().putBoolean("sim_card_sim_enabled", true).putString("sim_card_sim_number", "8901")
                .putString("sim_card_phone_number", "5551234").putString("sim_card_send_to_adress", "Commander_Email")
                .putString("com-email", "owner@mail.example").commit();
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setSimSerialNumber("8901");
        telephony.setLine1Number("5551234");
        // The first boot sees the stored serial 8901; the second sees 8902.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        telephony.setSimSerialNumber("8902");
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Waits for the first mail; after the extra half second exactly one may exist.
        BackendServerRule.waitFor(() -> !server.get().emails().isEmpty());
        // an alert sent by the first boot, whose request started earlier, would be in by now too
        Thread.sleep(500);
        List<BackendServer.Email> mails = server.get().emails();
        assertEquals(1, mails.size());
        assertEquals("owner@mail.example", mails.get(0).to);
        // The single mail carries the new serial and the stored phone number in the sim-changed
        // message.
        assertEquals(context.getString(R.string.sim_changed_message, "8902", "5551234"), mails.get(0).body);
    }
}
