/*
 * Lets the user edit the motion alert's arm time and disarm time, and opens the passcode editor.
 * onResume copies the stored times into the armTime and disarmTime fields and their labels.
 * onPause writes those fields back to preferences, so a value chosen in a dialog is only stored
 * once the screen pauses. A tap on a time row shows TimeEntryDialog after a short delay. The
 * dialog checks the number and passes it back through setArmTime or setDisarmTime on the hosting
 * activity. The back key and the toolbar up arrow both start MotionAlertMenu and finish this
 * screen.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MotionAlertSettingsMenu extends BaseMenu {
    /**
     * Both statics are assigned again in every onCreate through initAnalytics, so the latest
     * instance of this screen sets them.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;

    private Context context;
    private TextView passcodeText;
    private TextView armTimeText;
    private TextView disarmTimeText;
    /**
     * Working copies of the two stored times. They default to 5 and 10 in loadSettings when no
     * preference exists, and the dialogs change them through the setters.
     */
    private int armTime;
    private int disarmTime;

    /**
     * The debug preference is read only on the first log call of this instance and then cached, so
     * a later change to it is not seen until the screen is created again.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;

    private void log(int priority, String msg) {
        logWithError(priority, msg, null);
    }

    private void logWithError(int priority, String msg, Exception error) {
        if (!debugLoaded) {
            debugEnabled = AppUtils.getPrefs(this)
                    .getBoolean("enable_debug", FlagConstants.FLAG_DEFAULT_ENABLE_DEBUG);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, priority, "MotionAlertSettingsMenu", msg, error, debugEnabled);
    }

    private void logInfo(String msg) {
        // Every lifecycle trace in this screen goes through here at priority 1.
        log(1, msg);
    }

    /**
     * Needs initLayout to have run first, because it writes to the three label fields that
     * initLayout assigns. For example, with no stored keys the fields become 5 and 10, and each
     * number is formatted into its title string.
     */
    private void loadSettings() {
        logInfo("--loadSettings()--");
        SharedPreferences prefs = AppUtils.getPrefs(context);
        armTime = prefs.getInt("motionAlertArmTime", 5);
        armTimeText.setText(String.format(getString(R.string.motion_alert_settings_menu_arm_time_title), armTime));
        disarmTime = prefs.getInt("motionAlertDisarmTime", 10);
        disarmTimeText.setText(String.format(getString(R.string.motion_alert_settings_menu_disarm_time_title), disarmTime));
        String savedPasscode = prefs.getString("saved_passcode", null);
        // The label only reflects whether any passcode is stored; the passcode itself is never
        // read beyond the null check.
        if (savedPasscode == null) {
            passcodeText.setText(R.string.passcode_menu_edit_set_passcode);
        } else {
            passcodeText.setText(R.string.passcode_menu_edit_change_passcode);
        }
    }

    /**
     * Only the two times are stored here, and apply() writes them in the background. The passcode
     * is saved by the editor screen.
     */
    private void saveSettings() {
        logInfo("--saveSettings()--");
        AppUtils.getPrefs(context).edit()
                .putInt("motionAlertArmTime", armTime)
                .putInt("motionAlertDisarmTime", disarmTime)
                .apply();
    }

    /**
     * Returns by starting MotionAlertMenu explicitly and finishing this screen, rather than
     * relying on the back stack.
     */
    private void goBack() {
        Intent intent = new Intent(context, MotionAlertMenu.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called by TimeEntryDialog only after its range check passes. It updates the field and the
     * label but does not store anything until onPause.
     */
    private void setArmTime(int armTime) {
        this.armTime = armTime;
        armTimeText.setText(String.format(getString(R.string.motion_alert_settings_menu_arm_time_title), this.armTime));
    }

    private void setDisarmTime(int disarmTime) {
        this.disarmTime = disarmTime;
        disarmTimeText.setText(String.format(getString(R.string.motion_alert_settings_menu_disarm_time_title), this.disarmTime));
    }

    /**
     * Sends the same TYPE 0 and null CONFIRM extras that the Passcode screen sends when it opens
     * the editor.
     */
    private void openPasscodeEdit() {
        Intent intent = new Intent(context, PasscodeEditMenu.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", 0);
        bundle.putString("CONFIRM", null);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void initAnalytics() {
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * onCreate calls this before anything else touches the views. The labels it stores are later
     * filled by loadSettings and the setters.
     */
    private void initLayout() {
        setContentView(R.layout.menu_motion_alert_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.motion_alert_menu_title);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar that was just set, so this call has an action
        // bar to act on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View armMainView = findViewById(R.id.motion_alert_settings_menu_arm_time_view);
        armTimeText = (TextView) findViewById(R.id.motion_alert_settings_menu_arm_time_title_textview);
        armMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each time row shows its dialog about 200 ms later on the main thread, and not at
                // all if the screen has saved its state meanwhile (the user left it).
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // showing a dialog fragment commits a transaction. Doing that after the
                        // state is saved would throw, so this check skips the dialog in that case.
                        if (!getSupportFragmentManager().isStateSaved()) {
                            showArmTimeDialog();
                        }
                    }
                }, 200);
            }
        });

        View disarmMainView = findViewById(R.id.motion_alert_settings_menu_disarm_time_view);
        disarmTimeText = (TextView) findViewById(R.id.motion_alert_settings_menu_disarm_time_title_textview);
        disarmMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getSupportFragmentManager().isStateSaved()) {
                            showDisarmTimeDialog();
                        }
                    }
                }, 200);
            }
        });

        View passcodeMainView = findViewById(R.id.motion_alert_settings_menu_passcode_title_view);
        passcodeText = (TextView) findViewById(R.id.motion_alert_settings_menu_passcode_title_textview);
        passcodeMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor opens about 200 ms later from a new thread. An interrupted sleep is
                // ignored and it still opens.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            //do nothing
                        }
                        // This call runs on the worker thread started above, not on the main
                        // thread.
                        openPasscodeEdit();
                    }
                }).start();
            }
        });
    }

    /**
     * The dialog starts with the current armTime as its text. Both time dialogs share the same
     * fragment tag.
     */
    private void showArmTimeDialog() {
        TimeEntryDialog timeEntryDialog = TimeEntryDialog.newInstance(context, TimeEntryDialog.DIALOG_TYPE_ARM_TIME,
                                                                      armTime);
        timeEntryDialog.show(getSupportFragmentManager(), "MotionAlertSettingsMenu");
    }

    private void showDisarmTimeDialog() {
        TimeEntryDialog timeEntryDialog = TimeEntryDialog
                .newInstance(context, TimeEntryDialog.DIALOG_TYPE_DISARM_TIME, disarmTime);
        timeEntryDialog.show(getSupportFragmentManager(), "MotionAlertSettingsMenu");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("--onCreate--");
        // context must be set before initLayout and the later lifecycle calls, because they read
        // it for preferences and intents.
        context = this;
        initLayout();
        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed. Any other key returns false without calling the
        // superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow returns through the same goBack as the back key, but after a 300 ms delay
        // on the main thread.
        if (itemId == android.R.id.home) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            }, 300);
            return true;
        }
        // The help item opens a fixed web page through an ACTION_VIEW intent.
        if (itemId == R.id.action_help) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://support.example/support-content.html?t=motion"));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        logInfo("--onPause--");
        // Saving here is what stores any time chosen in a dialog since the last resume.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("--onResume--");
        // Keeps the soft keyboard hidden whenever the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        loadSettings();
    }

    /**
     * Numeric entry dialog shared by both times. dialogType chooses the title and which setter on
     * the host receives the value.
     */
    public static class TimeEntryDialog extends DialogFragment {
        public static final int DIALOG_TYPE_ARM_TIME = 1;
        public static final int DIALOG_TYPE_DISARM_TIME = 2;
        private int dialogType;
        private EditText inputField;

        /**
         * The type and the starting value go into the arguments bundle, so a recreated fragment
         * can read them again in onCreateDialog.
         */
        public static TimeEntryDialog newInstance(Context context, int type, int currentValue) {
            TimeEntryDialog f = new TimeEntryDialog();

            // Supply input as an argument.
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putInt("num", currentValue);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Read again on each dialog creation; applyInput later uses the field to route the
            // value.
            dialogType = args.getInt("type");
            int currentValue = args.getInt("num");

            LinearLayout linearLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(linearParams);

            inputField = new EditText(getContext());
            linearParams.topMargin = 30;
            linearParams.leftMargin = 64;
            linearParams.rightMargin = 64;
            inputField.setLayoutParams(linearParams);
            inputField.setTextColor(getResources().getColor(R.color.edittext_color));
            inputField.setText(String.valueOf(currentValue));
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] inputFilters = new InputFilter[1];
            // Three digits allow at most 999, which matches the upper bound checked in applyInput.
            inputFilters[0] = new InputFilter.LengthFilter(3);
            inputField.setFilters(inputFilters);

            linearLayout.addView(inputField);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A type other than the two constants gives a dialog with no title.
            if (dialogType == DIALOG_TYPE_ARM_TIME) {
                builder.setTitle(R.string.motion_alert_settings_menu_arm_time_dialog_title);
            } else if (dialogType == DIALOG_TYPE_DISARM_TIME) {
                builder.setTitle(R.string.motion_alert_settings_menu_disarm_time_dialog_title);
            }
            builder.setView(linearLayout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applyInput();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            //Override onClick here so we can control if the dialog closes or not
            AlertDialog dialog = (AlertDialog) getDialog();

            // This replaces the builder's listener on the OK button, so an OK tap runs applyInput
            // without the automatic dismiss. The dialog therefore stays open after invalid input
            // and closes only through the dismiss call in applyInput.
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyInput();
                }
            });
        }

        /**
         * -1 is passed as the fallback, so any negative result is reported as not a number.
         * Tracing three inputs: 1 fails the range check; 45 as an arm time calls setArmTime(45)
         * and closes the dialog; 1000 cannot be typed because of the length filter.
         */
        private void applyInput() {
            int value = WheresMyAndroidUtils.toInt(inputField.getText().toString(), -1);
            if (value < 0) {
                DebugLog.logToLogcat(4, "MotionAlertSettingsMenu", "Not a number");
                Toast.makeText(getContext(), R.string.motion_alert_settings_menu_time_dialog_error, Toast.LENGTH_SHORT).show();
            } else if (value < 2 || value > 999) {
                DebugLog.logToLogcat(4, "MotionAlertSettingsMenu", "Number outside of range");
                Toast.makeText(getContext(), R.string.motion_alert_settings_menu_time_dialog_error, Toast.LENGTH_SHORT).show();
            } else {
                // The casts require the host activity to be MotionAlertSettingsMenu. A type other
                // than the two constants still dismisses the dialog without changing anything.
                if (dialogType == DIALOG_TYPE_ARM_TIME) {
                    ((MotionAlertSettingsMenu) getActivity()).setArmTime(value);
                } else if (dialogType == DIALOG_TYPE_DISARM_TIME) {
                    ((MotionAlertSettingsMenu) getActivity()).setDisarmTime(value);
                }
                dismiss();
            }
        }
    }
}
