/*
 * Settings screen for the passcode feature. It has an enable switch, a row that opens the passcode
 * editor, and a row that picks the address shown in the forgot-address label. The email field
 * holds either a real address or the marker "Commander_Email". It is set by loadSettings, by the
 * picker dialog, and by verify broadcasts, and the last two go through updateAddressSummary.
 * onCreate builds the views and loads the switch and the email. onResume refreshes both labels and
 * registers the broadcast receiver. onPause stores the switch and the email, then unregisters the
 * receiver.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Passcode extends BaseMenu {
    private Context context;
    private SwitchCompat enableSwitch;
    /**
     * Either an address or the "Commander_Email" marker. updateAddressSummary turns the marker
     * into a readable label.
     */
    private String email;
    private TextView forgotAddressText;

    public static Tracker tracker;
    public static GoogleAnalytics analytics;

    private boolean debugLoaded = false;
    private boolean debugEnabled = false;

    /**
     * The receiver is built in the constructor. The field declaration below has no initializer, so
     * this assignment is kept.
     */
    public Passcode() {
        verifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    logInfo("onReceive: " + intent.getAction());
                    // Only the verify-email event with extras is handled. A status code of 1 with
                    // a non-empty address replaces the current email and its label; anything else
                    // is ignored.
                    if (intent.getAction().equals("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT") && extras != null) {
                        int statusCode = extras.getInt("com.telmevio.dialog.VerifyEmailDialog.STATUS_CODE");
                        String email = extras.getString("com.telmevio.dialog.VerifyEmailDialog.EMAIL");
                        if (statusCode == 1 && email != null && !email.isEmpty()) {
                            Passcode.this.email = email;
                            updateAddressSummary(Passcode.this.email);
                        }
                    }
                }
            }
        };
    }

    private BroadcastReceiver verifyReceiver;

    private void updateAddressSummary(String email) {
        if (email == null) {
            email = this.email;
        } else {
            this.email = email;
        }
        if (email != null && !email.isEmpty()) {
            if (email.equals("Commander_Email")) {
                String addy = CommanderUtil.getSavedEmail(context);
                if (addy == null) {
                    addy = getString(R.string.none).toLowerCase(Locale.getDefault());
                }
                email = "Commander " + getString(R.string.email) + " (" + addy + ")";
            }
        } else {
            email = getString(R.string.none).toLowerCase(Locale.getDefault());
        }
        forgotAddressText.setText(String.format(getString(R.string.passcode_menu_forgot_address), email));
    }

    private void log(int priority, String msg) {
        logWithError(priority, msg, null);
    }

    private void logWithError(int priority, String msg, Exception error) {
        if (!debugLoaded) {
            debugEnabled = AppUtils.getPrefs(this)
                    .getBoolean("enable_debug", FlagConstants.FLAG_DEFAULT_ENABLE_DEBUG);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, priority, "Passcode", msg, error, debugEnabled);
    }

    private void logInfo(String msg) {
        log(1, msg);
    }


    /**
     * Disabling the row stops its click handler, and the summary switches to the disabled text
     * colour.
     */
    private void setCodeEnabled(boolean enabled) {
        View codeView = findViewById(R.id.passcode_menu_code_view);
        codeView.setEnabled(enabled);
        TextView summaryTextView = (TextView) findViewById(R.id.passcode_menu_code_textview);
        if (enabled) {
            summaryTextView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
        } else {
            summaryTextView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
        }
    }

    /**
     * Turning the switch on with no stored passcode opens the editor straight away. Turning it off
     * only disables the code row. The switch state itself is stored only in onPause.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCodeEnabled(isChecked);
                if (isChecked) {
                    SharedPreferences prefs = AppUtils.getPrefs(context);
                    String savedPasscode = prefs.getString("saved_passcode", null);
                    if (savedPasscode == null) {
                        openPasscodeEdit();
                    }
                }
            }
        };
    }

    private void loadSettings() {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        // The listener is detached while the stored state is restored, so loading a true value
        // does not open the passcode editor. It is attached again afterwards.
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(prefs.getBoolean("enable_passcode", FlagConstants.FLAG_DEFAULT_ENABLE_PASSCODE));
        enableSwitch.setOnCheckedChangeListener(createCheckedListener());
        setCodeEnabled(enableSwitch.isChecked());

        // With nothing stored, the email defaults to the "Commander_Email" marker.
        email = prefs.getString("passcode_email", "Commander_Email");
    }

    private void saveSettings() {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        // The marker is stored as-is when it is the current choice.
        prefs.edit().putBoolean("enable_passcode", enableSwitch.isChecked()).putString("passcode_email", email).apply();
    }

    private void openPasscodeEdit() {
        Intent intent = new Intent(context, PasscodeEditMenu.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", 0);
        bundle.putString("CONFIRM", null);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void initAnalytics() {
        // Below API level 9 the analytics statics stay unset.
        if (Build.VERSION.SDK_INT < 9) {
            return;
        }
        analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    private void initLayout() {
        setContentView(R.layout.menu_passcode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.passcode_menu_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // For upgraded users the scroll view loses its bottom padding; its other padding is kept.
        if (BillingUtil.isUpgraded(context)) {
            ScrollView scrollView = (ScrollView) findViewById(R.id.content_scrollview);
            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
        }

        enableSwitch = (SwitchCompat) findViewById(R.id.passcode_menu_enable_switch);
        enableSwitch.setOnCheckedChangeListener(createCheckedListener());
        View enableView = findViewById(R.id.passcode_menu_enable_view);
        enableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row toggles the switch, which runs the same checked listener
                // as a direct tap on it.
                enableSwitch.toggle();
            }
        });

        View codeView = findViewById(R.id.passcode_menu_code_view);
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPasscodeEdit();
            }
        });
        forgotAddressText = (TextView) findViewById(R.id.passcode_menu_address_summary_textview);

        View addressView = findViewById(R.id.passcode_menu_address_view);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address picker is shown 200 ms after the tap, posted on this thread, unless
                // the screen has saved its state meanwhile (the user left it).
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getSupportFragmentManager().isStateSaved()) {
                            ForgotAddressDialog forgotAddressDialog = new ForgotAddressDialog();
                            forgotAddressDialog.show(getSupportFragmentManager(), "WMD-Forgot-Address");
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Called only from the last entry of ForgotAddressDialog.
     */
    private void showAddEmailDialog() {
        AppUtils.AddEmailDialog addEmailDialog = AppUtils.AddEmailDialog.create(context, null);
        addEmailDialog.show(getSupportFragmentManager(), "Passcode");
    }

    /**
     * Paired with the unregister call: registered in onResume, removed in onPause. A failure is
     * logged at priority 4 and not thrown.
     */
    private void registerVerifyReceiver() {
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(verifyReceiver, new IntentFilter("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT"));
        } catch (Exception e) {
            logWithError(4, "Unable to reg broadcast", e);
        }
    }

    private void unregisterVerifyReceiver() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(verifyReceiver);
        } catch (Exception e) {
            logWithError(4, "Unable to un-reg broadcast", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("--onCreate--");
        context = this;
        // initLayout must come before loadSettings, because loadSettings uses enableSwitch, which
        // initLayout assigns.
        initLayout();
        loadSettings();
        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logInfo("--onDestroy--");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_help) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The help item opens a fixed web page through an ACTION_VIEW intent.
            intent.setData(Uri.parse("http://support.example/support-content.html?t=passcode"));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        logInfo("--onPause--");
        // The settings are saved before the receiver is removed, so both happen every time the
        // screen pauses.
        saveSettings();
        unregisterVerifyReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("--onResume--");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The address is refreshed on resume so a choice made in the picker or a verified email
        // shows in the label. The code label says whether a passcode is saved.
        updateAddressSummary(email);
        SharedPreferences prefs = AppUtils.getPrefs(context);
        String savedPasscode = prefs.getString("saved_passcode", null);
        if (savedPasscode == null) {
            ((TextView) findViewById(R.id.passcode_menu_code_textview)).setText(getString(R.string.passcode_menu_edit_set_passcode));
        } else {
            ((TextView) findViewById(R.id.passcode_menu_code_textview)).setText(getString(R.string.passcode_menu_change));
        }
        // Registered last, so verify events are handled only while the screen is resumed.
        registerVerifyReceiver();
    }

    /**
     * Builds its choices when the dialog is created. The saved Commander address comes first if
     * one exists, then any device addresses, then the add-email entry, which is always last. For
     * example, one saved Commander address plus two device addresses gives four rows, and index 3
     * opens the add-email dialog.
     */
    public static class ForgotAddressDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            List<String> items = new ArrayList<String>();
            String commanderEmail = CommanderUtil.getSavedEmail(getContext());
            if (commanderEmail != null) {
                items.add("Commander " + getString(R.string.email) + " (" + commanderEmail + ")");
            }
            String[] emails = AppUtils.getEmailAddresses(getContext());
            if (emails != null) {
                items.addAll(Arrays.asList(emails));
            }
            items.add(getString(R.string.verify_email_add_email));
            // setItems takes an array, so the list is copied into a CharSequence array of the same
            // size.
            final CharSequence[] itemArray = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemArray[i] = items.get(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.send_to);
            builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the last entry is the "add email" option
                    if (which == itemArray.length - 1) {
                        ((Passcode) getActivity()).showAddEmailDialog();
                    } else {
                        // Any entry whose text contains "Commander" is stored as the marker rather
                        // than as its label text. Other entries are stored as the literal address.
                        String selection = itemArray[which].toString();
                        if (selection.contains("Commander")) {
                            selection = "Commander_Email";
                        }
                        ((Passcode) getActivity()).updateAddressSummary(selection);
                        dismiss();
                    }
                }
            });
            return builder.create();
        }
    }
}
