/*
 * Screen for the remote-lock options: a switch for SMS-triggered lock, a switch for
 * commander-triggered lock, a preset PIN entered through PinDialogFragment, and an unlock action.
 * The switches and the pin field mirror shared preferences. loadSettings fills them on every
 * resume, and saveSettings writes them back on pause, so edits live only in the views and the
 * field until the activity pauses. The options need device admin. Without it, onCreate inserts a
 * card that asks for admin and greys the option titles. onActivityResult removes that card and
 * reloads the settings once admin is granted.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Activity;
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.elritec.wheresmyandroid.features.LockManager;
import com.elritec.wheresmyandroid.features.UnlockActivity;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class LockMenu extends BaseMenu
{
    // Analytics
    public static Tracker tracker;
    public static GoogleAnalytics analytics;

    private SwitchCompat smsSwitch;
    private SwitchCompat commanderSwitch;
    /**
     * Preset PIN held between loadSettings and saveSettings, where an empty string means none is
     * set. PinDialogFragment reads it to prefill its input and replaces it through setPin.
     */
    private String pin;
    /**
     * Caches the enable_debug preference, so logInternal reads preferences only on its first call.
     * A later change to that preference is not seen by this instance.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;
    /**
     * Set to this activity in onCreate. The switch listeners, the unlock task and PinClickListener
     * read it when they run, which is always after onCreate.
     */
    Context context;

    private void log(int level, String message)
    {
        logInternal(level, message, null);
    }

    private void logInternal(int level, String message, Exception ex)
    {
        if (!debugLoaded)
        {
            debugEnabled = AppUtils.getPreferences(this).getBoolean("enable_debug", FlagConstants.flagResolved);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, level, "LockMenu", message, ex,
                debugEnabled);
    }

    private void logStep(String lifestate)
    {
        log(1, lifestate);
    }

    private void updateOptionTextColors(boolean isEnabled)
    {
        final TextView sms = (TextView) findViewById(R.id.lock_menu_enable_sms_textview);
        final TextView commander = (TextView) findViewById(R.id.lock_menu_enable_commander_textview);
        final TextView pin = (TextView) findViewById(R.id.lock_menu_pin_textview);

        TextView[] texts = new TextView[]{sms, commander, pin};

        // Called with false from onCreate when admin is missing and with true once admin is
        // granted, so the three option titles look disabled while the options cannot be used.
        if (isEnabled)
        {
            for (TextView text : texts)
            {
                text.setTextColor(getResources().getColor(R.color.menu_option_title_text));
            }
        }
        else
        {
            for (TextView text : texts)
            {
                text.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
            }
        }

    }

    /**
     * Runs on every resume and again after admin is granted. Without admin both switches are
     * forced off; the stored values are left alone because saveSettings writes nothing in that
     * case.
     */
    private void loadSettings()
    {
        logStep("loadSettings()");
        final SharedPreferences settings = AppUtils.getPreferences(context);

        if (DeviceAdmin.isAdminActive(context))
        {
            // On other builds the SMS switch is not loaded here and keeps whatever state it
            // already has.
            if (WheresMyAndroidUtils.isSideloadBuild())
            {
                smsSwitch.setChecked(settings.getBoolean("remote_lock_enabled", FlagConstants.defaultRemoteLock));
            }
            commanderSwitch.setChecked(settings.getBoolean("remote_lock_enabled_commander", FlagConstants.defaultRemoteLockCommander));
        }
        else
        {
            smsSwitch.setChecked(false);
            commanderSwitch.setChecked(false);
        }

        // The PIN is loaded whether or not admin is active; the empty default means no preset PIN.
        pin = settings.getString("lock_preset_pin", "");
    }

    /**
     * Looks up the card root now but removes it only after delay ms. The Handler binds to the
     * calling thread's looper, so this must be called on a thread that has one, such as the main
     * thread.
     */
    private static void removeCardAfterDelay(final ViewGroup parent, int delay)
    {
        final View cardRoot = parent.findViewById(R.id.device_admin_card_root);
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                parent.removeView(cardRoot);
            }
        }, delay);
    }

    private void saveSettings()
    {
        logStep("saveSettings()");
        if (DeviceAdmin.isAdminActive(context))
        {

            final SharedPreferences settings = AppUtils.getPreferences(context);
            final SharedPreferences.Editor editor = settings.edit();

            if (WheresMyAndroidUtils.isSideloadBuild())
            {
                editor.putBoolean("remote_lock_enabled", smsSwitch.isChecked());
            }
            else
            {
                // The SMS lock flag is only kept on sideload builds
                editor.remove("remote_lock_enabled");
            }
            editor.putBoolean("remote_lock_enabled_commander", commanderSwitch.isChecked());
            // An empty string is stored when the user cleared the PIN in the dialog.
            editor.putString("lock_preset_pin", pin);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so saving on every pause does not block the UI thread.
            editor.apply();
        }
    }

    private String getPin()
    {
        return pin;
    }

    private void setPin(String pin)
    {
        this.pin = pin;
    }

    /**
     * Dialog that edits LockMenu's pin field. It casts getActivity() to LockMenu, so it can only
     * be shown from that activity.
     */
    public static class PinDialogFragment extends DialogFragment
    {
        EditText pinInput;

        /**
         * Accepts either an empty entry, which clears the PIN, or 4 to 16 characters that pass
         * every check below. Any failure shows a toast and leaves the dialog open for correction,
         * so "12" gets the length toast while "1234" is stored.
         */
        private void submitPin()
        {
            final String enteredPin = pinInput.getText().toString();
            final LockMenu activity = (LockMenu) getActivity();

            if (enteredPin.isEmpty()) // An empty entry skips length and validation checks
            {
                // Clear the PIN
                activity.setPin("");
                dismiss();
                return;
            }

            // Both bounds are inclusive: "123" is rejected, while "1234" and a 16-character entry
            // go on to the content checks.
            if (enteredPin.length() >= 4 && enteredPin.length() <= 16)
            {
                if (!DeviceAdmin.isPrintableAscii(enteredPin))
                {
                    Toast.makeText(getContext(), R.string.device_tracker_lock_password_invalid, Toast.LENGTH_SHORT).show();
                }
                else if (AppUtils.containsLetters(enteredPin))
                {
                    Toast.makeText(getContext(), R.string.lock_err_alpha, Toast.LENGTH_SHORT).show();
                }
                else if (AppUtils.containsSymbols(enteredPin))
                {
                    Toast.makeText(getContext(), R.string.lock_err_sym, Toast.LENGTH_SHORT).show();
                }
                else if ((WheresMyAndroidUtils.toLong(enteredPin, -1L)) == -1L)
                {
                    Toast.makeText(getContext(), R.string.lock_err_alpha, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Only sets the field; the preference is written by saveSettings on the
                    // activity's next pause.
                    activity.setPin(enteredPin);
                    dismiss();
                }
            }
            else
            {
                Toast.makeText(getContext(), R.string.device_tracker_lock_password_length, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final LinearLayout pinLayout = new LinearLayout(getContext());

            final LinearLayout.LayoutParams pinLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pinLayout.setLayoutParams(pinLayoutParams);

            pinInput = new EditText(getContext());
            pinLayoutParams.topMargin = 30;
            pinLayoutParams.leftMargin = 64;
            pinLayoutParams.rightMargin = 64;
            pinInput.setLayoutParams(pinLayoutParams);
            pinInput.setTextColor(getResources().getColor(R.color.edittext_color));
            pinInput.setText(((LockMenu) getActivity()).getPin());
            // The number input type brings up a numeric keyboard, and the filter caps the entry at
            // 16 characters, the upper bound that submitPin accepts.
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(16);
            pinInput.setFilters(filterArray);

            pinLayout.addView(pinInput);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.lock_pin_title);
            alertDialogBuilder.setView(pinLayout);
            // Gives the dialog a positive button for onResume to find; onResume then replaces this
            // handler.
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    submitPin();
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                // Cancel lets the dialog dismiss and leaves the pin field unchanged.
                public void onClick(DialogInterface dialog, int id)
                {
                    // Do nothing
                }
            });
            return alertDialogBuilder.create();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Overriding here to avoid the auto dismiss behaviour.
            final Button positiveButton = ((AlertDialog) getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE);

            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submitPin();
                }
            });

        }
    }

    private void setupViews()
    {

        setContentView(R.layout.menu_lock);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Hide the toolbar's own title and show it in a separate TextView instead
        toolbar.setTitle("");
        final TextView title = (TextView) findViewById(R.id.toolbar_title_textview);
        title.setText(R.string.lock_menu_title);

        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (WheresMyAndroidUtils.isPlayBuild())
        {
            // Play builds hide the SMS option
            findViewById(R.id.lock_menu_enable_sms_enable_view)
                    .setVisibility(View.GONE);
        }

        smsSwitch = (SwitchCompat) findViewById(R.id.lock_menu_enable_sms_switch);
        // Without admin, a user's attempt to turn the switch on is reverted and the need-admin
        // toast is shown.
        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!DeviceAdmin.isAdminActive(context))
                {
                    Toast.makeText(context, R.string.need_admin_toast, Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                }
            }
        });

        // A tap anywhere on the row toggles the switch and so runs the same admin check.
        findViewById(R.id.lock_menu_enable_sms_enable_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                smsSwitch.toggle();
            }
        });

        commanderSwitch = (SwitchCompat) findViewById(R.id.lock_menu_enable_commander_switch);
        commanderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!DeviceAdmin.isAdminActive(context))
                {
                    Toast.makeText(context, R.string.need_admin_toast, Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                }
            }
        });

        findViewById(R.id.lock_menu_enable_commander_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                commanderSwitch.toggle();
            }
        });

        // PinClickListener checks admin and the screen-lock state before it opens the PIN dialog.
        findViewById(R.id.lock_menu_pin_view).setOnClickListener(new PinClickListener(this));

        findViewById(R.id.lock_menu_unlock_view).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The action runs 200 ms after the tap, on the thread that created the Handler.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (Build.VERSION.SDK_INT >= 24)
                        {
                            // On Android 7.0+ open the security settings instead
                            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                        else
                        {
                            // On older versions the result of LockManager.lockDevice picks the
                            // success or the failure toast.
                            if (LockManager.lockDevice(context, null, false))
                            {
                                Toast.makeText(context, R.string.unlock_unlocked, Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.unlock_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The notification is cancelled on both paths, including when only the
                        // settings screen was opened.
                        AppUtils.cancelNotification(context, UnlockActivity.notificationId);
                    }
                }, 200);
            }
        });

    }

    /**
     * After delay ms, inflates the admin card and inserts it at index in parent. The button lookup
     * runs only after addView because the button is not in the window before that. Request code 1
     * ties the result to the admin case in onActivityResult.
     */
    private void showAdminCard(final Context context, final ViewGroup parent, final int index,
                               int delay)
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // Inflated without attaching so that addView can place it at the given index
                // instead of at the end.
                View cardLayout = ((LayoutInflater) context.getSystemService(
                        LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_admin_card, parent, false);
                parent.addView(cardLayout, index);

                findViewById(R.id.device_admin_card_button).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Ask the user to activate the device admin receiver
                        ComponentName admin = new ComponentName(context, DeviceAdmin.DeviceAdminWMDReceiver.class);
                        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.admin_app_summary));
                        startActivityForResult(adminIntent, 1);
                    }
                });
            }
        }, delay);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        logStep("onActivityResult");
        // Request 1 comes from the admin card. Request 0 from the security settings falls through
        // to default and does nothing here.
        switch (requestCode)
        {
            case 1:
                logStep("ADD_ADMIN");
                // If the user declined, the card and the greyed titles stay in place.
                if (DeviceAdmin.isAdminActive(context))
                {
                    final LinearLayout parent = (LinearLayout) findViewById(R.id.lock_menu_root_content);

                    // Remove the admin card after a short delay
                    removeCardAfterDelay(parent, 400);

                    updateOptionTextColors(true);
                    // Reloads so the switches show the stored values now that admin is active;
                    // until then loadSettings forced them off.
                    loadSettings();
                }
                break;
            case 2: // ACTIVATE_TOKEN_REQUEST
                logStep("ACTIVATE_TOKEN_REQUEST");
                if (resultCode == Activity.RESULT_OK)
                {
                    log(3, "It was good");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logStep("--onCreate--");
        context = this;

        setupViews();

        final LinearLayout parent = (LinearLayout) findViewById(R.id.lock_menu_root_content);

        // Without admin, the card goes in at index 1 of the content, 400 ms after creation.
        if (!DeviceAdmin.isAdminActive(context))
        {
            showAdminCard(context, parent, 1, 400);
            updateOptionTextColors(false);
        }

        if (Build.VERSION.SDK_INT >= 24)
        {
            // Add 7.0 note card
            AppUtils.addNoteCard(context, parent, getString(R.string.lock_android_7_note));
        }

        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The help item opens a fixed help page through ACTION_VIEW. Every other item, including
        // home-as-up, goes to the base class.
        if (item.getItemId() == R.id.action_help)
        {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://help.example/support-content.html?t=lock"));
            startActivity(intent);

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        logStep("--onPause--");
        // Opening the security settings or the admin prompt also pauses this screen, so the
        // current switch and PIN values are saved before leaving.
        saveSettings();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        logStep("--onResume--");
        // Keeps the soft keyboard hidden whenever the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs on every resume, including after onActivityResult, so the switches always reflect
        // the stored values and the current admin state.
        loadSettings();
    }

    private void initAnalytics()
    {
        // Analytics is only set up on API 9 and above
        if (Build.VERSION.SDK_INT < 9)
        {
            return;
        }

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        // Enables advertising-ID collection on the tracker that the static fields share.
        tracker.enableAdvertisingIdCollection(true);
    }

}
