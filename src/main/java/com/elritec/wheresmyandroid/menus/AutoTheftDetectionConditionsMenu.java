/*
 * Lets the user pick which events count as signs of theft: repeated screen lock failures, SIM
 * change, uninstall, passcode attempts, shutdown, airplane mode, USB and low battery. It also sets
 * a screen lock attempt count and a low battery level. onCreate builds the views and listeners and
 * then loads every value from the app preferences. onResume repaints the summaries and the seek
 * bar, and onPause writes everything back, along with current SIM and phone number data, and sets
 * the USB receiver component to match its switch. The screen lock and uninstall switches need
 * device admin: their listeners post a dialog that starts the admin request, and onActivityResult
 * sets the switch from the admin state that results.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.receivers.UsbReceiver;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field values exist only while the screen is shown: loadSettings fills them and saveSettings
 * persists them, so a change is kept only once onPause runs.
 */
public class AutoTheftDetectionConditionsMenu extends BaseMenu {
    /**
     * Request codes passed to startActivityForResult by the two admin dialogs; onActivityResult
     * uses them to tell which switch an admin result belongs to, so the two values must differ.
     */
    private static final int UNINSTALL_ADD_ADMIN = 2;
    private static final int SCREEN_LOCK_ADD_ADMIN = 1;

    /**
     * Set in initAnalytics on each onCreate; being static, the newest instance of this screen
     * replaces whatever the previous one stored.
     */
    public static Tracker tracker;

    // Instance members
    private Context context;
    /**
     * Cached value of the "enable_debug" preference, read on the first log call; debugChecked
     * records that the read happened, so later changes to the preference are not seen until the
     * screen is recreated.
     */
    private boolean debugEnabled;
    private boolean debugChecked = false;
    public static GoogleAnalytics googleAnalytics;

    // Screen Lock
    private SwitchCompat screenLockSwitch;
    /**
     * Shows the screen lock attempt count; refreshed in onResume and after a choice in
     * LockAttemptsDialog.
     */
    private TextView screenLockSummaryView;

    // SIM change
    private SwitchCompat simSwitch;

    // Uninstall
    private SwitchCompat uninstallSwitch;

    // Consecutive incorrect passcode attempts
    private SwitchCompat passcodeSwitch;

    // Device State Shutdown
    private SwitchCompat shutdownSwitch;

    // Airplane mode
    private SwitchCompat airplaneSwitch;

    // USB
    private SwitchCompat usbSwitch;

    // Low Battery Conditions
    private SwitchCompat lowBatterySwitch;

    // Low Battery
    private TextView lowBatteryThresholdView;
    private SeekBar lowBatteryThresholdSeekBar;
    /**
     * Low battery alert level in percent, kept between 2 and 15 once the seek bar has set it;
     * loaded with a default of 5.
     */
    private int lowBatteryThreshold;

    // Number of incorrect passcode entries to trigger theft alert
    private int screenLockThreshold;
    /**
     * screenLockThreshold counts from 2, because LockAttemptsDialog maps list item 0 to 2, so its
     * default of 3 selects item 1. passcodeThreshold is only loaded, shown in its summary and
     * written back; nothing on this screen changes it.
     */
    private int passcodeThreshold;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trace("--onCreate--");
        // The listeners and loadSettings use context, so it must be set before either runs;
        // initViews must come before loadSettings, because loadSettings writes into the switches
        // that initViews looks up.
        context = this;
        initViews();
        loadSettings();
        initAnalytics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        trace("--onPause--");
        // Saving on every pause keeps the preferences current whenever the user leaves, including
        // when the admin request activity opens over this screen.
        saveSettings();
    }

    private void initViews() {
        // set content view
        setContentView(R.layout.menu_auto_theft_conditions);

        // initialize and display the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because the title is shown in a separate text view.
        toolbar.setTitle("");
        TextView title = (TextView)findViewById(R.id.toolbar_title_textview);
        title.setText(R.string.auto_theft_conditions_menu_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Screen Lock
        screenLockSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_screen_lock_switch);
        // Tapping this row always leaves the switch on and then opens the attempt count chooser;
        // turning the switch on here also fires screenLockListener, which may queue the admin
        // dialog as well.
        findViewById(R.id.auto_theft_conditions_menu_screen_lock_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! screenLockSwitch.isChecked()) {
                    screenLockSwitch.setChecked(true);
                }
                // A Handler made with no arguments is bound to the current (main) thread, so the
                // delayed runnable runs there too.
                final Handler handler = new Handler();
                // The dialog is posted 200 ms later rather than shown inside the click handler, so
                // the switch change finishes first; it is skipped if the screen has saved its state
                // meanwhile (the user left it).
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getSupportFragmentManager().isStateSaved()) {
                            DialogFragment newFragment = new LockAttemptsDialog();
                            newFragment.show(getSupportFragmentManager(), "WMD-Lock-Attempts");
                        }
                    }
                }, 200);
            }
        });

        // loadSettings detaches this listener around its own setChecked call, so restoring the
        // saved value does not run the admin check.
        screenLockSwitch.setOnCheckedChangeListener(screenLockListener());

        screenLockSummaryView = (TextView) findViewById(R.id.auto_theft_conditions_menu_screen_lock_summary_textview);

        // SIM change
        simSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_sim_switch);
        findViewById(R.id.auto_theft_conditions_menu_sim_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the other rows, tapping anywhere on the row flips the switch and so runs
                // that switch's listener.
                simSwitch.toggle();
            }
        });

        uninstallSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_uninstall_switch);
        findViewById(R.id.auto_theft_conditions_menu_uninstall_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallSwitch.toggle();
            }
        });
        // Handled the same way as screen lock: loadSettings detaches and reattaches it while it
        // restores the saved state.
        uninstallSwitch.setOnCheckedChangeListener(uninstallAdminListener());

        // Passcode
        passcodeSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_passcode_switch);
        findViewById(R.id.auto_theft_conditions_menu_passcode_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passcodeSwitch.toggle();
            }
        });
        // Turning the passcode switch on is refused unless the "enable_passcode" preference is
        // true: a toast explains why and the switch goes back off. This listener stays attached
        // during loadSettings, so a saved true state is checked the same way when the screen
        // opens.
        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!AppUtils.getPreferences(context).getBoolean("enable_passcode", FlagConstants.flagAliasDE)) {
                        Toast.makeText(context, R.string.auto_theft_conditions_menu_passcode_warning, Toast.LENGTH_LONG).show();
                        passcodeSwitch.setChecked(false);
                    }
                }
            }
        });

        // Shutdown
        shutdownSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_shutdown_switch);
        findViewById(R.id.auto_theft_conditions_menu_shutdown_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shutdownSwitch.toggle();
            }
        });
        // The shutdown warning appears each time this switch turns on; loadSettings detaches the
        // listener so that restoring a saved true value shows no warning.
        shutdownSwitch.setOnCheckedChangeListener(shutdownWarningListener());

        // Airplane
        airplaneSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_airplane_switch);
        findViewById(R.id.auto_theft_conditions_menu_airplane_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airplaneSwitch.toggle();
            }
        });

        // USB
        usbSwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_usb_switch);
        findViewById(R.id.auto_theft_conditions_menu_usb_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usbSwitch.toggle();
            }
        });

        // Low Battery
        lowBatterySwitch = (SwitchCompat) findViewById(R.id.auto_theft_conditions_menu_low_batt_switch);
        findViewById(R.id.auto_theft_conditions_menu_low_batt_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lowBatterySwitch.toggle();
            }
        });

        // Enables the seek bar and its label only while the switch is on. setChecked notifies only
        // when the value changes, so onResume applies the state again for a switch that kept its
        // layout default.
        lowBatterySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLowBatteryEnabled(isChecked);
            }
        });

        // Battery level threshold
        lowBatteryThresholdView = (TextView) findViewById(R.id.auto_theft_conditions_menu_low_batt_threshold_textview);
        lowBatteryThresholdSeekBar = (SeekBar) findViewById(R.id.auto_theft_conditions_menu_low_batt_threshold_seek_bar);
        // With a maximum of 15 and the clamp below, the level can only be 2 through 15 percent.
        lowBatteryThresholdSeekBar.setMax(15);
        lowBatteryThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // levels below 2 are clamped to 2
                if (progress < 2) {
                    // setProgress(2) re-enters this method with 2, which updates the label and the
                    // field; the outer call then does the same with progress set to 2. Example:
                    // dragging to 0 shows "2%" and stores 2.
                    setLowBatteryProgress(2);
                    progress = 2;
                }
                updateLowBatteryText(progress);
                // saveSettings writes this field, not the seek bar, so the field has to follow
                // every progress change.
                lowBatteryThreshold = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Screen lock and uninstall take a saved true state only while device admin is active;
     * otherwise those switches keep their layout state. Screen lock defaults to enabled and the
     * other conditions to disabled.
     */
    private void loadSettings() {
        trace("--loadSettings()--");
        SharedPreferences settings = AppUtils.getPreferences(context);

        // Screen Lock
        boolean screenLockEnabled = settings.getBoolean("autoTheftConditionScreenLockEnabled", true);
        if ((screenLockEnabled) && (DeviceAdmin.isAdminActive(context))) {
            // The listener is removed before setChecked and a fresh one attached after, so
            // restoring the value skips the admin check.
            screenLockSwitch.setOnCheckedChangeListener(null);
            screenLockSwitch.setChecked(true);
            screenLockSwitch.setOnCheckedChangeListener(screenLockListener());
        }
        // The default of 3 attempts selects the second entry in LockAttemptsDialog.
        screenLockThreshold = settings.getInt("autoTheftConditionScreenLockThreshold", 3);

        // SIM changed
        simSwitch.setChecked(settings.getBoolean("autoTheftConditionSimEnabled", false));

        // Uninstall
        if ((settings.getBoolean("autoTheftConditionUninstallEnabled", false)) && (DeviceAdmin.isAdminActive(context))) {
            uninstallSwitch.setOnCheckedChangeListener(null);
            uninstallSwitch.setChecked(true);
            uninstallSwitch.setOnCheckedChangeListener(uninstallAdminListener());
        }

        // Passcode
        passcodeSwitch.setChecked(settings.getBoolean("autoTheftConditionPasscodeEnabled", false));
        passcodeThreshold = settings.getInt("autoTheftConditionPasscodeThreshold", 3);

        // Shutdown
        shutdownSwitch.setOnCheckedChangeListener(null);
        // Restored with its listener detached, so opening the screen does not pop up the shutdown
        // warning.
        shutdownSwitch.setChecked(settings.getBoolean("autoTheftConditionShutdownEnabled", false));
        shutdownSwitch.setOnCheckedChangeListener(shutdownWarningListener());

        // Airplane
        airplaneSwitch.setChecked(settings.getBoolean("autoTheftConditionAirplaneEnabled", false));

        // USB
        usbSwitch.setChecked(settings.getBoolean("autoTheftConditionUsbEnabled", false));

        // Low Battery
        lowBatterySwitch.setChecked(settings.getBoolean("autoTheftConditionLowBatteryEnabled", false));
        // Only the field is set here; onResume copies it into the seek bar and the label.
        lowBatteryThreshold = settings.getInt("autoTheftConditionLowBatteryThreshold", 5);
    }

    /**
     * Every switch state and threshold is written under the keys that loadSettings reads, so
     * renaming a key in one method means renaming it in the other.
     */
    private void saveSettings() {
        trace("--saveSettings()--");

        // Save condition preferences.
        SharedPreferences settings = AppUtils.getPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("autoTheftConditionScreenLockEnabled", screenLockSwitch.isChecked());
        editor.putInt("autoTheftConditionScreenLockThreshold", screenLockThreshold);
        editor.putBoolean("autoTheftConditionSimEnabled", simSwitch.isChecked());
        // Phone data is stored on every save, whatever the SIM switch says; when nothing can be
        // read, buildPhoneData returns an empty object and that is written.
        editor.putString("autoTheftConditionSimPhoneData", buildPhoneData().toString());
        editor.putBoolean("autoTheftConditionUninstallEnabled", uninstallSwitch.isChecked());
        editor.putBoolean("autoTheftConditionPasscodeEnabled", passcodeSwitch.isChecked());
        editor.putInt("autoTheftConditionPasscodeThreshold", passcodeThreshold);
        editor.putBoolean("autoTheftConditionShutdownEnabled", shutdownSwitch.isChecked());
        editor.putBoolean("autoTheftConditionAirplaneEnabled", airplaneSwitch.isChecked());
        editor.putBoolean("autoTheftConditionUsbEnabled", usbSwitch.isChecked());
        editor.putBoolean("autoTheftConditionLowBatteryEnabled", lowBatterySwitch.isChecked());
        editor.putInt("autoTheftConditionLowBatteryThreshold", lowBatteryThreshold);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        // Passes the USB switch state to setComponentEnabledForClass for UsbReceiver, so that
        // component follows the switch on each save.
        WheresMyAndroidUtils.setComponentEnabledForClass(context, UsbReceiver.class, usbSwitch.isChecked());
    }

    /**
     * Lists the attempt counts from a resource array, with an offset of 2 in both directions of
     * the mapping. It casts getActivity(), so it only works when hosted by this activity.
     */
    public static class LockAttemptsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Example: a threshold of 3 gives index 1, which preselects the second item.
            final int index = ((AutoTheftDetectionConditionsMenu)getActivity()).getScreenLockThreshold() - 2;
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.auto_theft_conditions_menu_screen_lock_dialog_title);
            builder.setSingleChoiceItems(R.array.atd_lock_attempt_threshold, index,
               new DialogInterface.OnClickListener() {
                   // Picking an item stores which + 2 (item 0 means 2 attempts), refreshes the
                   // summary and closes the dialog straight away, so no confirm button is needed.
                   public void onClick(DialogInterface dialog, int which) {
                       ((AutoTheftDetectionConditionsMenu)getActivity()).setScreenLockThreshold(which + 2);
                       ((AutoTheftDetectionConditionsMenu)getActivity()).updateScreenLockSummary();
                       getDialog().cancel();
                   }
               });
            // Cancel keeps the stored threshold; the switch stays on either way, because the row
            // click already checked it.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Nothing to do here
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Offered when the screen lock switch turns on without device admin; the switch stays on until
     * the result reaches onActivityResult.
     */
    public static class ScreenLockAdminDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.auto_theft_conditions_menu_need_admin_dialog_text);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Launch the activity to activate device admin.
                    ComponentName deviceAdmin = new ComponentName(getContext(), DeviceAdmin.DeviceAdminWMDReceiver.class);
                    // ACTION_ADD_DEVICE_ADMIN opens the system prompt for this app's admin
                    // receiver and shows admin_app_summary as the explanation.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getContext().getString(R.string.admin_app_summary));
                    // Started through the activity rather than the fragment, so the result arrives
                    // at the activity's onActivityResult under SCREEN_LOCK_ADD_ADMIN.
                    getActivity().startActivityForResult(intent, SCREEN_LOCK_ADD_ADMIN);
                }
            });
            // Declining unchecks the switch; the listener then sees false and queues nothing.
            // Dismissing the dialog any other way runs neither button and leaves the switch on.
            builder.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Disable screen lock option
                    ((AutoTheftDetectionConditionsMenu)getActivity()).screenLockSwitch.setChecked(false);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Same flow for the uninstall condition, using UNINSTALL_ADD_ADMIN so the result reaches the
     * right switch.
     */
    public static class UninstallAdminDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.auto_theft_conditions_menu_need_admin_dialog_text);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Launch the activity to activate device admin.
                    ComponentName deviceAdmin = new ComponentName(getContext(), DeviceAdmin.DeviceAdminWMDReceiver.class);
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getContext().getString(R.string.admin_app_summary));
                    getActivity().startActivityForResult(intent, UNINSTALL_ADD_ADMIN);
                }
            });
            // As with screen lock, only an explicit No unchecks the switch here.
            builder.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Disable uninstall option
                    ((AutoTheftDetectionConditionsMenu)getActivity()).uninstallSwitch.setChecked(false);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Informs only; it changes no setting.
     */
    public static class ShutdownWarningDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.auto_theft_conditions_menu_shutdown_warning);
            // With a null listener, OK just dismisses the dialog.
            builder.setPositiveButton(R.string.ok,  null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * A new listener is created on each call, so loadSettings can detach it and attach a fresh
     * one. A dialog is queued only when the switch turns on without active device admin.
     */
    private CompoundButton.OnCheckedChangeListener screenLockListener() {
        // Each queued dialog waits 200 ms and is dropped if the activity's state was saved by
        // then, because committing a fragment after that point throws.
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Check if we have device admin privileges
                if ((isChecked) && (! DeviceAdmin.isAdminActive(context))) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Turn on admin priviliges?
                            if (!getSupportFragmentManager().isStateSaved()) {
                                DialogFragment newFragment = new ScreenLockAdminDialog();
                                newFragment.show(getSupportFragmentManager(), "WMD-Need-Admin-Screen-Lock");
                            }
                        }
                    }, 200);
                }
            }
        };
    }

    /**
     * Same shape as screenLockListener but shows UninstallAdminDialog; a new instance per call
     * lets loadSettings detach and reattach it.
     */
    private CompoundButton.OnCheckedChangeListener uninstallAdminListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Check if we have device admin privileges
                if ((isChecked) && (! DeviceAdmin.isAdminActive(context))) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Turn on admin priviliges?
                            if (!getSupportFragmentManager().isStateSaved()) {
                                DialogFragment newFragment = new UninstallAdminDialog();
                                newFragment.show(getSupportFragmentManager(), "WMD-Need-Admin-Uninstall");
                            }
                        }
                    }, 200);
                }
            }
        };
    }

    /**
     * Warns each time the switch turns on, whatever the admin state; turning it off does nothing.
     */
    private CompoundButton.OnCheckedChangeListener shutdownWarningListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!getSupportFragmentManager().isStateSaved()) {
                                DialogFragment newFragment = new ShutdownWarningDialog();
                                newFragment.show(getSupportFragmentManager(), "WMD-Shutdown-Warning");
                            }
                        }
                    }, 200);
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared feature menu, which supplies the help action handled below.
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the help item is handled here; every other item goes to the superclass.
        int id = menuItem.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            // Opens the help page for this screen through ACTION_VIEW, so whatever app handles web
            // pages shows it.
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse("http://help.example/support-content.html?t=atd"));
            startActivity(myIntent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        // Runs after loadSettings on first start and again on each return, so the views below
        // always show the current field values.
        super.onResume();

        trace("--onResume--");

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // show view
        updateScreenLockSummary();
        updatePasscodeSummary();
        // The label is set from the field first; setting the seek bar then fires
        // onProgressChanged, which writes the same value back, or 2 if the stored level is lower.
        updateLowBatteryText(lowBatteryThreshold);
        setLowBatteryProgress(lowBatteryThreshold);
        // Needed because the switch listener fires only on a change, so a switch left at its
        // default never ran setLowBatteryEnabled.
        setLowBatteryEnabled(lowBatterySwitch.isChecked());
    }

    /**
     * Enables or disables the seek bar and picks the matching label color; the switch itself stays
     * usable either way.
     */
    private void setLowBatteryEnabled(boolean enabled) {
        lowBatteryThresholdSeekBar.setEnabled(enabled);
        if (enabled) {
            lowBatteryThresholdView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
        } else {
            lowBatteryThresholdView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
        }
    }

    private void setLowBatteryProgress(int progress) {
        lowBatteryThresholdSeekBar.setProgress(progress);
    }

    /**
     * Formats the screen lock attempt count into the summary string; called from onResume and from
     * LockAttemptsDialog after a choice.
     */
    private void updateScreenLockSummary() {
        screenLockSummaryView.setText(String.format(getString(R.string.auto_theft_conditions_menu_screen_lock_summary), screenLockThreshold));
    }

    /**
     * Used by LockAttemptsDialog; the value reaches the preferences only at the next saveSettings.
     */
    private void setScreenLockThreshold(int threshold) {
        this.screenLockThreshold = threshold;
    }

    private int getScreenLockThreshold() {
        return this.screenLockThreshold;
    }

    /**
     * The level is passed as text with a percent sign, so 5 becomes "5%" and the resource string
     * takes a string argument.
     */
    private void updateLowBatteryText(int level) {
        lowBatteryThresholdView.setText(String.format(getString(R.string.auto_theft_conditions_menu_low_batt_alert_level),
                String.valueOf(level) + "%"));
    }

    /**
     * Looks the view up on each call, since no field holds it, and shows passcodeThreshold.
     */
    private void updatePasscodeSummary() {
        final TextView view = (TextView) findViewById(R.id.auto_theft_conditions_menu_passcode_summary_textview);
        view.setText(String.format(getString(R.string.auto_theft_conditions_menu_passcode_summary), passcodeThreshold));
    }

    private void log(int level, String message) {
        logWithException(level, message, null);
    }

    /**
     * Only the first call reads "enable_debug"; later calls reuse the cached flag. DebugLog
     * receives the flag together with the message and the exception, which is null when called
     * through log.
     */
    private void logWithException(int level, String message, Exception e) {
        if (! debugChecked) {
            debugEnabled = AppUtils.getPreferences(this).getBoolean("enable_debug", FlagConstants.flagResolved);
            debugChecked = true;
        }
        DebugLog.logAndPersist(this, level, "AutoTheftDetectionConditionsMenu", message, e, debugEnabled);
    }

    /**
     * Level 1 marks lifecycle steps and method entry; the failure in buildPhoneData is logged at
     * level 3.
     */
    private void trace(String message) {
        log(1, message);
    }

    private void initAnalytics() {
        // Creates a tracker from the analytics XML resource, with advertising ID collection turned
        // on.
        if (Build.VERSION.SDK_INT >= 9) {
            googleAnalytics = GoogleAnalytics.getInstance(this);
            tracker = googleAnalytics.newTracker(R.xml.analytics);
            tracker.enableAdvertisingIdCollection(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        trace("--onActivityResult--");

        // The admin state is read again rather than trusting resultCode, so the switch ends up on
        // exactly when admin is active. Checking the switch on success fires its listener, but
        // with admin active the listener queues no dialog. Other request codes are ignored.
        switch (requestCode) {
            case SCREEN_LOCK_ADD_ADMIN:
                trace("SCREEN_LOCK_ADD_ADMIN");
                if (DeviceAdmin.isAdminActive(context)) {
                    screenLockSwitch.setChecked(true);
                } else {
                    screenLockSwitch.setChecked(false);
                }
                break;
            case UNINSTALL_ADD_ADMIN:
                trace("UNINSTALL_ADD_ADMIN");
                if (DeviceAdmin.isAdminActive(context)) {
                    uninstallSwitch.setChecked(true);
                } else {
                    uninstallSwitch.setChecked(false);
                }
                break;
        }
    }

    private JSONObject buildPhoneData() {
        trace("getPhoneData()");
        JSONObject result = new JSONObject();

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service, the empty object is returned.
        if (telephonyManager != null) {
            try {
                String sim = telephonyManager.getSimSerialNumber();
                if (sim != null) {
                    result.put("sim", sim);
                }
                String phoneNumber = telephonyManager.getLine1Number();
                if (phoneNumber != null) {
                    result.put("phone", phoneNumber);
                }
            } catch (JSONException | SecurityException e) {
                // A SecurityException (for example, without phone state permission) or a JSON
                // error is logged at level 3; keys added before it stay in the result.
                logWithException(3, "Unable to get SIM.", e);
            }
        }
        return result;
    }
}
