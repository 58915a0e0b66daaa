/*
 * Shows the anti-theft settings screen. It holds an on/off switch plus two summary lines that list
 * which trigger conditions and which responses are enabled, all read from shared preferences.
 * onCreate runs initViews, then refreshSummaries, then initAnalytics. The two summary rows open
 * sub-menus with request codes 0 and 1, and onActivityResult rebuilds both summaries when either
 * returns. Every path that changes the feature is gated on BillingUtil.isEliteFeatureEnabled. The
 * switch state is saved in onPause, and only for elite users, so other users never overwrite the
 * stored value.
 */
package com.elritec.wheresmyandroid.menus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AutoTheftDetectionMenu extends BaseMenu {

    /**
     * Lazily filled cache of the "enable_debug" preference: after the first log call the stored
     * flag is not read again for the life of this activity, so later changes to it go unnoticed
     * here.
     */
    private boolean preferencesLoaded = false;
    private boolean debugEnabled = false;
    /**
     * Holds this activity itself and is assigned in onCreate before initViews; the click
     * listeners, refreshSummaries and saveSettings all read it, so it must be set before any of
     * them run.
     */
    private Context context;
    private SwitchCompat enableSwitch;
    /**
     * Static, so every instance of this screen shares one analytics object and one tracker, and
     * each onCreate replaces both through initAnalytics.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private void logAt(int priority, String msg) {
        writeLog(priority, msg, null);
    }

    /**
     * Reads the preference on the first call only, then hands the cached flag to DebugLog together
     * with the message, optional exception and the fixed tag used for this screen.
     */
    private void writeLog(int priority, String msg, Exception e) {
        if(!preferencesLoaded) {
            SharedPreferences prefs = AppUtils.getPrefs(this);
            debugEnabled = prefs.getBoolean("enable_debug", FlagConstants.flagResolved);
            preferencesLoaded = true;
        }

        DebugLog.logAndPersist(this, priority, "AutoTheftDetectionMenu", msg, e, debugEnabled);
    }
    /**
     * Every lifecycle and save message from this screen goes through here at the same fixed
     * priority 1.
     */
    private void logEvent(String msg) { logAt(1, msg); }

    /**
     * Rebuilds the switch state and both summary TextViews from stored preferences. It needs
     * enableSwitch, so it can only run after initViews, and it is called again whenever a sub-menu
     * returns.
     */
    private void refreshSummaries() {
        SharedPreferences prefs = AppUtils.getPrefs(context);

        boolean elite = BillingUtil.isEliteFeatureEnabled(context);
        // Non-elite users always see the switch off, whatever "autoTheftEnabled" holds; for elite
        // users the stored value (default false) is shown.
        if(elite) {
            enableSwitch.setChecked(prefs.getBoolean("autoTheftEnabled", false));
        } else {
            enableSwitch.setChecked(false);
        }

        {
            // Enabled conditions are joined with ", " in a fixed order; for example, with the
            // screen-lock and SIM conditions on, the text is "<screen lock title>, <SIM title>".
            StringBuilder conditionsSummary = new StringBuilder();
            // Screen lock is the only condition that defaults to true, so with no condition
            // preferences stored the summary shows just the screen-lock title.
            if(prefs.getBoolean("autoTheftConditionScreenLockEnabled", true))  {
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_screen_lock_title));
            }
            if(prefs.getBoolean("autoTheftConditionSimEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_sim_title));
            }
            if(prefs.getBoolean("autoTheftConditionUninstallEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_uninstall_title));
            }
            if(prefs.getBoolean("autoTheftConditionPasscodeEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_passcode_title));
            }
            if(prefs.getBoolean("autoTheftConditionShutdownEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_shutdown_title));
            }
            if(prefs.getBoolean("autoTheftConditionAirplaneEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_airplane_title));
            }
            if(prefs.getBoolean("autoTheftConditionUsbEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_usb_title));
            }
            if(prefs.getBoolean("autoTheftConditionLowBatteryEnabled", false)) {
                if(conditionsSummary.length() > 0) {
                    conditionsSummary.append(", ");
                }
                conditionsSummary.append(getString(R.string.auto_theft_conditions_menu_low_batt_title));
            }
            // The "none" text appears only when every condition preference is false, which needs
            // the screen-lock condition stored as false explicitly.
            if(conditionsSummary.length() == 0) {
                conditionsSummary.append(getString(R.string.auto_theft_menu_con_act_none));
            }
            TextView conDesc = (TextView) findViewById(R.id.auto_theft_menu_conditions_summary_textview);
            conDesc.setText(conditionsSummary.toString());
        }

        {
            // Built the same way as the conditions summary; the first entry needs no separator
            // check because the builder is still empty at that point.
            StringBuilder actionsSummary = new StringBuilder();
            if(prefs.getBoolean("autoTheftActionScreenLockEnabled", false)) {
                actionsSummary.append(getString(R.string.auto_theft_actions_menu_screen_lock_enable_title));
            }
            if(prefs.getBoolean("autoTheftActionRingEnabled", false)) {
                if(actionsSummary.length() > 0) {
                    actionsSummary.append(", ");
                }
                actionsSummary.append(getString(R.string.auto_theft_actions_menu_ring_title));
            }
            if(prefs.getBoolean("autoTheftActionNotificationEnabled", false)) {
                if(actionsSummary.length() > 0) {
                    actionsSummary.append(", ");
                }
                actionsSummary.append(getString(R.string.auto_theft_actions_menu_notification_title));
            }
            // Email is the only action that defaults to true, so an untouched install lists only
            // the email title here.
            if(prefs.getBoolean("autoTheftActionEmailEnabled", true)) {
                if(actionsSummary.length() > 0) {
                    actionsSummary.append(", ");
                }
                actionsSummary.append(getString(R.string.auto_theft_actions_menu_email_enable_title));
            }
            if(actionsSummary.length() == 0) {
                actionsSummary.append(getString(R.string.auto_theft_menu_con_act_none));
            }
            TextView actDesc = (TextView) findViewById(R.id.auto_theft_menu_actions_summary_textview);
            actDesc.setText(actionsSummary.toString());
        }
    }
    /**
     * Persists the switch state. Running in onPause means it also fires when a sub-menu is opened,
     * not only when the screen is left.
     */
    private void saveSettings() {
        logEvent("--saveSettings()--");

        // Without the elite feature nothing is written, so a stored true value survives even
        // though the switch shows false.
        if(BillingUtil.isEliteFeatureEnabled(context)) {
            AppUtils.getPrefs(context).edit()
                    .putBoolean("autoTheftEnabled", enableSwitch.isChecked())
                    .apply();
        }
    }

    private void initAnalytics() {
        if(android.os.Build.VERSION.SDK_INT < 9) {
            return;
        }
        // The tracker is configured from the analytics XML resource, and advertising-ID collection
        // is turned on for it.
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Inflates the layout, installs the toolbar with an up arrow and wires the switch and the two
     * navigation rows. It must run before refreshSummaries, which reads enableSwitch and the
     * summary views.
     */
    private void initViews() {
        setContentView(R.layout.menu_auto_theft);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because the screen title is shown in the separate
        // toolbar TextView set just below.
        toolbar.setTitle("");

        TextView atdTitle = (TextView) findViewById(R.id.toolbar_title_textview);
        atdTitle.setText(R.string.auto_theft_menu_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enableSwitch = (SwitchCompat) findViewById(R.id.auto_theft_menu_enable_switch);
        View enableView = findViewById(R.id.auto_theft_menu_enable_view);
        // Tapping anywhere on the row toggles the switch, which in turn fires the checked-change
        // listener below.
        enableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSwitch.toggle();
            }
        });

        // For non-elite users any change shows the upgrade toast and forces the switch back to
        // false; setting it to false fires this listener again, but that second pass only repeats
        // the toast and reset with no further change.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!BillingUtil.isEliteFeatureEnabled(context)) {
                    Toast.makeText(context, getString(R.string.need_elite_message),
                            Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                }
            }
        });

        // Request code 0 here and 1 for actions are the values onActivityResult switches on to
        // refresh the summaries.
        View conditionsView = findViewById(R.id.auto_theft_menu_conditions_view);
        conditionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BillingUtil.isEliteFeatureEnabled(context)) {
                    Intent i = new Intent(context, AutoTheftDetectionConditionsMenu.class);
                    startActivityForResult(i, 0);
                } else {
                    Toast.makeText(context, getString(R.string.need_elite_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        View actionsView = findViewById(R.id.auto_theft_menu_actions_view);
        actionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BillingUtil.isEliteFeatureEnabled(context)) {
                    Intent i = new Intent(context, AutoTheftDetectionActionsMenu.class);
                    startActivityForResult(i, 1);
                } else {
                    Toast.makeText(context, getString(R.string.need_elite_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored: either sub-menu returning triggers a full refresh,
        // because both summaries are rebuilt from preferences either way.
        switch (requestCode) {
            case 0:
                // coming back from conditions
                refreshSummaries();
                break;
            case 1:
                // coming back from actions
                refreshSummaries();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logging before context is set is fine, because writeLog uses this directly.
        logEvent("--onCreate--");

        context = this;

        // Views must exist before refreshSummaries fills them; analytics setup comes last and does
        // not depend on either step.
        initViews();
        refreshSummaries();
        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This screen answers only the help item itself, opening a browser on a help page for this
        // feature; every other item falls through to BaseMenu.
        if (id == R.id.action_help) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://support.example/support-content.html?t=atd"));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        logEvent("--onPause--");

        // Saving here is the only place the switch value reaches preferences; there is no save on
        // each toggle.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs; the summaries are refreshed in onCreate and onActivityResult, not on resume.
        logEvent("--onResume--");
    }

}
