/*
 * Backs a settings screen for a SIM-card feature with three parts: an enable switch, the SIM
 * serial and phone number read from the telephony service, and a send-to address picked from a
 * list. onCreate builds the views and fills the fields from shared preferences, and it reads the
 * telephony service only when neither number was saved. onResume redraws both summaries and starts
 * listening for email-verification broadcasts. onPause writes all four values back and stops
 * listening. The two nested dialogs read and change the activity's fields by casting getActivity()
 * to this class, so they only work when this activity hosts them.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SimMenu extends BaseMenu {

    //region Classes

    public static class SendToAddressDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds the choices in a fixed order: the saved Commander email entry if there is
            // one, then each verified email, then the add-email entry last. The click handler
            // relies on that last position.
            List<String> itemList = new ArrayList<>();
            String commanderEmail = CommanderUtil.getSavedEmail(getContext());
            if(commanderEmail != null)
            {
                // This label is matched later by the substring "Commander" and swapped for the
                // token Commander_Email, so the label text and that check must stay in step.
                String commanderEntry = "Commander " + getString(R.string.email) + " (" + commanderEmail + ")";
                itemList.add(commanderEntry);
            }

            String[] verifiedEmails = AppUtils.getEmailList(getContext());
            if(verifiedEmails != null)
            {
                // A null list adds nothing, and the add-email entry is still appended after it.
                Collections.addAll(itemList,verifiedEmails);
            }
            itemList.add(getString(R.string.verify_email_add_email));
            final CharSequence[] items = new CharSequence[itemList.size()];
            for(int i=0;i<itemList.size();i++)
            {
                items[i] = itemList.get(i);
            }
            AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
            aDialog.setTitle(R.string.send_to);
            aDialog.setItems(
                    items,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            // For example, with one Commander entry and two verified emails, items
                            // has length 4. Index 3 opens the add-email dialog, and indexes 0 to 2
                            // become the address.
                            if (item == (items.length - 1)) {
                                //___This is the add email option, and should be the last option in the list
                                ((SimMenu) getActivity()).showAddEmailDialog();
                            } else {
                                String selectedItem = items[item].toString();
                                // The Commander row is stored as a token rather than its label, so
                                // updateAddressSummary rebuilds the label from whatever Commander
                                // email is saved at that time.
                                if(selectedItem.contains("Commander")) { selectedItem = "Commander_Email"; }
                                //___One of the existing items, so do whats need for the one selected
                                ((SimMenu) getActivity()).updateAddressSummary(selectedItem);
                                SendToAddressDialog.this.dismiss();
                            }
                        }
                    }

            );
            return aDialog.create();
        }
    }

    public static class PhoneDataDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);
            // One LayoutParams object is shared by both text views and the button, so these
            // margins apply to all three.
            layoutParams.topMargin = 30;
            layoutParams.leftMargin = 64;
            layoutParams.rightMargin = 64;

            //___Add the two text views
            final TextView simView = new TextView(getContext());
            simView.setLayoutParams(layoutParams);
            // Reads the activity's cached field, which may be an empty string after a failed read;
            // the helper then shows the unknown-value text.
            simView.setText(getString(R.string.sim_menu_sim_number) + " " + ((SimMenu)getActivity()).getSimNumberOrUnknown());
            layout.addView(simView,0);
            final TextView phoneView = new TextView(getContext());
            phoneView.setLayoutParams(layoutParams);
            phoneView.setText(getString(R.string.sim_menu_phone_number) + " " + ((SimMenu)getActivity()).getPhoneNumberOrUnknown());
            layout.addView(phoneView,1);

            //___Add the button underneath
            Button button = new Button(getContext());
            button.setLayoutParams(layoutParams);
            button.setText(R.string.sim_menu_get_data);
            // Re-reads from the telephony service, then refreshes both lines here and the summary
            // on the screen behind. The toast shows even if the read failed, because loadPhoneData
            // catches those errors itself.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //___Try to load the data again
                    ((SimMenu)getActivity()).loadPhoneData();
                    simView.setText(getString(R.string.sim_menu_sim_number) + " " + ((SimMenu)getActivity()).getSimNumberOrUnknown());
                    phoneView.setText(getString(R.string.sim_menu_phone_number) + " " + ((SimMenu)getActivity()).getPhoneNumberOrUnknown());
                    ((SimMenu)getActivity()).updatePhoneDataSummary();

                    Toast.makeText(getContext(),R.string.done,Toast.LENGTH_SHORT).show();
                }
            });
            layout.addView(button,2);

            AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
            aDialog.setTitle(R.string.sim_menu_phone_data_title);
            aDialog.setView(layout);
            // Close only dismisses. The new numbers reach preferences at the activity's next
            // onPause, not here.
            aDialog.setPositiveButton(R.string.close, null);
            return aDialog.create();
        }
    }

    /**
     * Static, so they are shared across instances and replaced each time an instance runs
     * initAnalytics.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private Context context;
    private androidx.appcompat.widget.SwitchCompat enableSwitch;
    private TextView addressSummary;

    /**
     * Filled by the first logWithException call, so the debug flag is read from preferences once
     * per activity instance.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;

    /**
     * Null only before anything is loaded; empty after a read found nothing. Both display as
     * unknown.
     */
    private String simSerialNumber;
    private String phoneNumber;
    /**
     * Holds a verified email, the token Commander_Email, or null/empty for none. It defaults to
     * the token when nothing is saved.
     */
    private String sendToAddress;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) { return; }

            Bundle extras = intent.getExtras();
            logDebug("onReceive: " + intent.getAction());

            // Only a status code of 1 with a non-empty email changes the address; other codes and
            // actions are logged and ignored.
            if(intent.getAction().equals("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT") && extras != null)
            {
                int statusCode = extras.getInt("com.telmevio.dialog.VerifyEmailDialog.STATUS_CODE");
                String email = extras.getString("com.telmevio.dialog.VerifyEmailDialog.EMAIL");

                if(statusCode == 1 && email != null && !email.isEmpty())
                {
                    //___Email address successfully verified
                    sendToAddress = email;
                    // Stores and shows the new address; it is written to preferences at the next
                    // onPause.
                    updateAddressSummary(sendToAddress);
                }
            }
        }
    };

    //endregion Classes

    //region Initialisation

    private void initViews()
    {
        setContentView(R.layout.menu_sim);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mainToolbar.setTitle("");
        TextView toolbarTitleTextView = (TextView) findViewById(R.id.toolbar_title_textview);
        toolbarTitleTextView.setText(R.string.sim_menu_title);
        setSupportActionBar(mainToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pro users get no bottom padding on the scroll view; for others the layout's own padding
        // stays.
        if (BillingUtil.isPro(this)) {
            ScrollView contentScrollView = (ScrollView) findViewById(R.id.content_scrollview);
            contentScrollView.setPadding(contentScrollView.getPaddingLeft(), contentScrollView.getPaddingTop(), contentScrollView.getPaddingRight(), 0);
        }

        enableSwitch = (androidx.appcompat.widget.SwitchCompat) findViewById(R.id.sim_menu_enable_switch);
        View enableView = findViewById(R.id.sim_menu_enable_view);
        enableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row flips the switch. Its state is only read when saving in
                // onPause.
                enableSwitch.toggle();
            }
        });

        //___The phone data button
        View phoneDataView = findViewById(R.id.sim_menu_phone_data_view);
        phoneDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown 200 ms after the tap rather than at once, and each tap posts
                // its own show; it is skipped if the screen has saved its state meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getSupportFragmentManager().isStateSaved()) {
                            PhoneDataDialog dialog = new PhoneDataDialog();
                            dialog.show(getSupportFragmentManager(),"WMD-Phone-Data");
                        }
                    }
                }, 200);
            }
        });

        //___The send to button
        addressSummary = (TextView) findViewById(R.id.sim_menu_address_summary_textview);
        View sendToView = findViewById(R.id.sim_menu_address_view);
        sendToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getSupportFragmentManager().isStateSaved()) {
                            SendToAddressDialog dialog = new SendToAddressDialog();
                            dialog.show(getSupportFragmentManager(),"WMD-Send-To-Address");
                        }
                    }
                }, 200);
            }
        });

    }

    /**
     * Registered in onResume and removed in onPause, so verification results update the address
     * only while this screen is in front. Failures are logged at level 4, not thrown.
     */
    private void registerStatusReceiver()
    {
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT"));
        }
        catch (Exception ex)
        {
            logWithException(4, "Unable to reg broadcast", ex);
        }
    }
    private void unregisterStatusReceiver()
    {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        }
        catch (Exception ex)
        {
            logWithException(4, "Unable to un-reg broadcast", ex);
        }
    }

    /**
     * Passing null keeps the current address and only redraws; a non-null value also becomes the
     * new address. Examples: null with sendToAddress empty shows the lowercased none string, and
     * Commander_Email shows "Commander", the email label and the saved Commander email, or the
     * lowercased none string if none is saved.
     */
    private void updateAddressSummary(String address)
    {
        if(address == null)
        {
            address = sendToAddress;
        }
        else
        {
            sendToAddress = address;
        }

        if(address == null || address.isEmpty())
        {
            address = getString(R.string.none).toLowerCase(Locale.getDefault());
        }
        else if(address.equals("Commander_Email"))
        {
            String commanderEmail = CommanderUtil.getSavedEmail(context);
            if(commanderEmail == null)
            {
                commanderEmail = getString(R.string.none).toLowerCase(Locale.getDefault());
            }
            address = "Commander " + getString(R.string.email) + " (" + commanderEmail + ")";
        }
        addressSummary.setText(address);
    }

    private void showAddEmailDialog()
    {
        AppUtils.AddEmailDialog dialog = AppUtils.AddEmailDialog.newInstance(context,null);
        // Shown through the activity's fragment manager under the tag SimCard.
        dialog.show(getSupportFragmentManager(),"SimCard");
    }

    private void log(int level, String message)
    {
        logWithException(level, message, null);
    }
    /**
     * Every message goes to DebugLog under the tag SimCard. The enable_debug flag is read only on
     * the first call, so a later change is seen only by a new activity instance.
     */
    private void logWithException(int level, String message, Exception exception)
    {
        if(!debugLoaded)
        {
            SharedPreferences preferences = AppUtils.getPrefs(this);
            debugEnabled = preferences.getBoolean("enable_debug", FlagConstants.ENABLE_DEBUG_DEFAULT);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, level, "SimCard", message, exception, debugEnabled);
    }
    private void logDebug(String message)
    {
        // Level 1 is for routine tracing; caught failures in this class use level 4.
        log(1, message);
    }

    private void initAnalytics() {
        int analyticsMinAPI = 9;
        // Below API 9 the static analytics fields keep their previous values.
        if (android.os.Build.VERSION.SDK_INT <analyticsMinAPI) { return; }

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    //endregion Initialisation

    //region Saving/Loading

    private void loadPhoneData()
    {
        logDebug("getPhoneData()");
        // A missing service or a denied permission is logged, not thrown. A field set before the
        // failure keeps its new value, and the other keeps its old one.
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            simSerialNumber = mTelephonyMgr.getSimSerialNumber();
            phoneNumber = mTelephonyMgr.getLine1Number();

            logDebug("Sim card number = " + simSerialNumber);
            logDebug("Phone number = " + phoneNumber);
        }
        catch (NullPointerException|SecurityException ex)
        {
            logWithException(4, "Failed to get sim data", ex);
        }

        // Nulls become empty strings so a later save stores non-null values. loadSettings then
        // sees saved data and won't query the service again on the next create.
        if(simSerialNumber == null)
        {
            simSerialNumber = "";
        }
        if(phoneNumber == null)
        {
            phoneNumber = "";
        }
    }
    /**
     * Maps null or empty to the unknown string for display only; the field itself is unchanged.
     */
    private String getPhoneNumberOrUnknown()
    {
        String phone = phoneNumber;
        if(phone == null || phone.isEmpty())
        {
            phone = getString(R.string.sim_menu_sim_data_unknown);
        }
        return phone;
    }
    private String getSimNumberOrUnknown()
    {
        String sim = simSerialNumber;
        if(sim == null || sim.isEmpty())
        {
            sim = getString(R.string.sim_menu_sim_data_unknown);
        }
        return sim;
    }

    private void updatePhoneDataSummary()
    {
        final TextView phoneDataSummaryView = (TextView) findViewById(R.id.sim_menu_phone_data_summary_textview);
        // The format string takes the SIM number first and the phone number second.
        phoneDataSummaryView.setText(String.format(getString(R.string.sim_menu_phone_data_summary), getSimNumberOrUnknown(), getPhoneNumberOrUnknown()));
    }

    private void loadSettings()
    {
        SharedPreferences preferences = AppUtils.getPrefs(this);

        final boolean simEnabled = preferences.getBoolean("sim_card_sim_enabled", FlagConstants.SIM_CARD_ENABLED_DEFAULT);
        enableSwitch.setChecked(simEnabled);

        simSerialNumber = preferences.getString("sim_card_sim_number", null);
        phoneNumber = preferences.getString("sim_card_phone_number", null);
        // Runs only when both are missing, as on a first run. If only one was saved, the other
        // stays null and shows as unknown.
        if(simSerialNumber == null && phoneNumber == null)
        {
            //___No sim data saved yet, so get the data
            loadPhoneData();
        }

        // Read here but drawn by onResume, which calls updateAddressSummary with this value.
        sendToAddress = preferences.getString("sim_card_send_to_adress", "Commander_Email");
    }

    private void saveSettings()
    {
        logDebug("saveSettings");
        try {
            // apply() writes in the background, and a null string value removes its key instead of
            // storing it.
            AppUtils
                    .getPrefs(this)
                    .edit()
                    .putBoolean("sim_card_sim_enabled", enableSwitch.isChecked())
                    .putString("sim_card_sim_number", simSerialNumber)
                    .putString("sim_card_phone_number", phoneNumber)
                    .putString("sim_card_send_to_adress", sendToAddress)
                    .apply();
        }
        catch (Exception ex)
        {
            logWithException(4, "Failed to save settings", ex);
        }
    }
    //endregion Saving/Loading

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initViews must run before loadSettings sets the switch, and context must
        // be set before onResume uses it to register the receiver and build the Commander label.
        logDebug("--onCreate--");

        //__The context is basically this activity
        context = this;

        //___Initialise the views and actions
        initViews();

        //___Load settings
        loadSettings();

        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("--onDestroy--");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help)
        {
            // Opens the help page in whichever app handles the view intent, and returns true so
            // the base class skips this item.
            Intent i = new Intent();
            i.setAction( Intent.ACTION_VIEW );
            i.setData(Uri.parse("http://app-help.example/support-content.html?t=sim"));
            startActivity(i);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        logDebug("--onPause--");
        // Each pause saves the switch, both numbers and the address before it stops listening for
        // verification results.
        saveSettings();
        unregisterStatusReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("--onResume--");
        // Keeps the soft keyboard hidden whenever the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Redraws both summaries from the fields on each resume, then starts listening for
        // verification results.
        updatePhoneDataSummary();
        updateAddressSummary(sendToAddress);
        registerStatusReceiver();
    }

    //endregion Lifecycle
}
