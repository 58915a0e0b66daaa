/*
 * Setup page that asks for runtime permissions, then takes the user through a location-sharing
 * consent dialog and an optional battery-optimization prompt, and then opens the main menu.
 * Control runs from the Next button to a permission request, then through
 * onRequestPermissionsResult into proceedToNextStep, which runs again after each dialog or
 * settings screen closes. Each pass decides from stored preferences: the locationSharingAccepted
 * key tells whether consent is still owed, and the dismiss_battery_opt_dialog timestamp tells
 * whether the battery prompt was already shown. Both nested DialogFragments call back by casting
 * getActivity() to Permissions, so they must be hosted by this activity.
 */
package com.elritec.wheresmyandroid.setupmenus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderMainMenu;
import com.elnezo.cuebiqsdk.ElnezoSDK;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talvato.android.quinoa.lib.Sense360;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Permissions extends BaseMenu
{
    /**
     * Set to this activity in onCreate; proceedToNextStep, openSettingsIntent and the location
     * callback read it.
     */
    private Context context;
    /**
     * Guards the one-time icon width equalization in the global layout listener against a second
     * run.
     */
    boolean layoutAdjusted = false;
    /**
     * The four icon views are kept as fields so the layout listener can read their measured widths
     * and give them a shared width.
     */
    TextView locationIconView;
    TextView smsIconView;
    TextView contactsIconView;
    TextView cameraIconView;

    // Returns true if the dialog started
    @SuppressLint("BatteryLife")
    private static boolean maybeShowBatteryOptimizationDialog(BaseMenu context)
    {
        SharedPreferences prefs = AppUtils.getPreferences(context);

        // The battery prompt is only offered on API 28 (P) and later; on older versions this
        // returns false and the caller goes straight on to the main menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);

            if (pm == null)
            {
                // A missing power service counts as nothing to ask, so setup continues.
                return false;
            }

            // App is already exempted - proceed as normal
            if (pm.isIgnoringBatteryOptimizations(
                    WheresMyAndroidUtils.getAppPackageName(context)
            ))
            {
                return false;
            }

            // The user has already been shown this dialog, proceed as normal
            if (prefs.getLong("dismiss_battery_opt_dialog", -1) >= 0)
            {
                // The default of -1 means the prompt was never shown; any stored timestamp of 0 or
                // more blocks it.
                return false;
            }

            String settingToLaunch;
            String itemToRestrict = null;
            String message;

            // Sideload builds open the per-app exemption request, which needs a package, so
            // itemToRestrict is set. Other builds open the general optimization settings list,
            // leave itemToRestrict null, and append the second message string after a blank line.
            if (WheresMyAndroidUtils.isSideloadBuild())
            {
                itemToRestrict = WheresMyAndroidUtils.getAppPackageName(context);
                settingToLaunch = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
                message = context.getString(R.string.battery_opt_permission_message_part1);
            }
            else
            {
                message = context.getString(R.string.battery_opt_permission_message_part1)
                        + "\n\n"
                        + context.getString(R.string.battery_opt_permission_message_part2);
                settingToLaunch = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
            }

            // When itemToRestrict is null, newInstance leaves out the package argument, and the
            // positive click launches the action with no data URI.
            DialogFragment dialog = SettingsRequestDialog.newInstance(
                    context.getString(R.string.background_data_permission_title),
                    message,
                    context.getString(R.string.next),
                    context.getString(R.string.cancel),
                    settingToLaunch, itemToRestrict);
            dialog.show(context.getSupportFragmentManager(), "WMD-RequestToChangeSystemSettingDialog");

            // Record in preferences that we have shown this dialog so it is not shown again.
            prefs.edit().putLong("dismiss_battery_opt_dialog", System.currentTimeMillis()).apply();
            // The timestamp is written as soon as the dialog is shown, not when the user answers.
            // True tells proceedToNextStep to stop; the dialog's outcomes call proceedToNextStep
            // again, and because the timestamp is now stored, that pass skips this prompt.
            return true;
        }

        return false;
    }

    /**
     * Dialog fragment that keeps its texts, settings action and optional package in its arguments,
     * so it can be re-created from them. The positive button opens the settings screen; the
     * negative button, cancel and dismissal all continue setup without it.
     */
    public static class SettingsRequestDialog extends DialogFragment
    {
        // onPositiveClick
        private void openSettingsIntent(String itemToRestrict, String settingToLaunch, DialogInterface dialog, int which)
        {
            ((Permissions)getActivity()).openSettingsIntent(itemToRestrict, settingToLaunch);
        }

        // onNegativeClick
        private void continueWithoutSettings(DialogInterface dialog, int which)
        {
            ((Permissions)getActivity()).continueAfterSettingsDialog();
        }

        private void handleCancellation(DialogInterface dialog)
        {
            ((Permissions)getActivity()).continueAfterSettingsDialog();
        }

        private void handleDismissal(DialogInterface dialog)
        {
            ((Permissions)getActivity()).continueAfterSettingsDialog();
        }

        /**
         * The package key is written only for a non-null name. Bundle.getString then returns null
         * for it in onCreateDialog, and openSettingsIntent treats null as no package.
         */
        public static SettingsRequestDialog newInstance(String title, String message, String positiveText, String negativeText, String settingToLaunchAction, String packageName)
        {
            final SettingsRequestDialog fragment = new SettingsRequestDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("posButton", positiveText);
            args.putString("negButton", negativeText);
            args.putString("intent", settingToLaunchAction);
            if (packageName != null)
            {
                args.putString("package", packageName);
            }
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public entry points that the button, cancel and dismiss listeners call; each one
         * delegates to a private method that forwards to the hosting activity.
         */
        public void onPositiveClick(String itemToRestrict, String settingToLaunch, DialogInterface dialog, int which)
        {
            openSettingsIntent(itemToRestrict, settingToLaunch, dialog, which);
        }

        public void onNegativeClick(DialogInterface dialog, int which)
        {
            continueWithoutSettings(dialog, which);
        }

        public void onDialogCancelled(DialogInterface dialog)
        {
            handleCancellation(dialog);
        }

        public void onDialogDismissed(DialogInterface dialog)
        {
            handleDismissal(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // DialogFragment sets its own cancel and dismiss listeners on the dialog in place of
            // the builder's, so a cancel (Back, tap outside) arrives here.
            super.onCancel(dialog);
            onDialogCancelled(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            FragmentActivity activity = getActivity();
            // Reads the arguments that newInstance always sets, so the fragment must be created
            // through newInstance.
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String posButton = getArguments().getString("posButton");
            String negButton = getArguments().getString("negButton");
            String settingAction = getArguments().getString("intent");
            String packageName = getArguments().getString("package");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // The package name and action are given to the positive listener when the dialog is
            // built, so a click can pass them to onPositiveClick.
            builder.setPositiveButton(posButton, new SettingsDialogPositiveListener(this, packageName, settingAction));
            builder.setNegativeButton(negButton, new SettingsDialogNegativeListener(this));
            builder.setOnCancelListener(new SettingsDialogCancelListener(this));
            builder.setOnDismissListener(new SettingsDialogDismissListener(this));
            return builder.create();
        }
    }

    /**
     * Consent dialog for location sharing. Only the positive button accepts; the negative button,
     * cancellation and dismissal all decline, each through the hosting Permissions activity.
     */
    public static class LocationSharingDialog extends DialogFragment
    {
        // onPositiveClick
        private void acceptLocationSharing(DialogInterface dialog, int which)
        {
            ((Permissions)getActivity()).acceptLocationSharing();
        }

        // onNegativeClick
        private void declineLocationSharing(DialogInterface dialog, int which)
        {
            ((Permissions)getActivity()).declineLocationSharing();
        }

        private void handleCancellation(DialogInterface dialog)
        {
            ((Permissions)getActivity()).declineLocationSharing();
        }

        private void handleDismissal(DialogInterface dialog)
        {
            ((Permissions)getActivity()).declineLocationSharing();
        }

        /**
         * isCali is the only argument; it picks the alternate negative button label.
         */
        public static LocationSharingDialog newInstance(boolean isCali)
        {
            final LocationSharingDialog fragment = new LocationSharingDialog();
            Bundle args = new Bundle();
            args.putBoolean("isCali", isCali);
            fragment.setArguments(args);
            return fragment;
        }

        public void onPositiveClick(DialogInterface dialog, int which)
        {
            acceptLocationSharing(dialog, which);
        }

        public void onNegativeClick(DialogInterface dialog, int which)
        {
            declineLocationSharing(dialog, which);
        }

        public void onDialogCancelled(DialogInterface dialog)
        {
            handleCancellation(dialog);
        }

        public void onDialogDismissed(DialogInterface dialog)
        {
            handleDismissal(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // DialogFragment sets its own cancel and dismiss listeners on the dialog in place of
            // the builder's, so a cancel (Back, tap outside) arrives here.
            super.onCancel(dialog);
            onDialogCancelled(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // A custom TextView holds the HTML message so that LinkMovementMethod can make its
            // links tappable.
            LinearLayout layout = new LinearLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            TextView message = new TextView(getContext());
            // Margins are in raw pixels, not dp, so their on-screen size changes with screen
            // density.
            params.topMargin = 60;
            params.leftMargin = 64;
            params.rightMargin = 64;
            message.setLayoutParams(params);
            message.setText(Html.fromHtml(getString(R.string.setup_page_permissions_location_sharing_dialog_message)));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            layout.addView(message);
            // Missing arguments or a missing key default to false, which gives the standard
            // negative label; true picks the _ccpa label.
            boolean isCali = getArguments() != null && getArguments().getBoolean("isCali", false);
            int negativeBtnResId = isCali ?
                    R.string.setup_page_permissions_location_sharing_dialog_neg_ccpa :
                    R.string.setup_page_permissions_location_sharing_dialog_neg;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.setup_page_permissions_location_sharing_dialog_title);
            dialogBuilder.setView(layout);
            dialogBuilder.setPositiveButton(R.string.setup_page_permissions_location_sharing_dialog_pos, new LocationDialogPositiveListener(this));
            dialogBuilder.setNegativeButton(negativeBtnResId, new LocationDialogNegativeListener(this));
            dialogBuilder.setOnCancelListener(new LocationDialogCancelListener(this));
            dialogBuilder.setOnDismissListener(new LocationDialogDismissListener(this));
            return dialogBuilder.create();
        }
    }

    /**
     * User consented to share location
     */
    public static void enableLocationSharing(Context context, boolean fromSettings)
    {
        // Stores acceptance with the current time and a method name, then reports it to ElnezoSDK
        // with the same dialog text. fromSettings true records EXPANSION_NOTICE and false records
        // CONSENT_NOTICE; the stored string always matches the enum passed to the SDK.
        DebugLog.logDebugMessage(context, "Permissions", "--enableLocationSharing--");

        SharedPreferences prefs = AppUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // proceedToNextStep checks only that this key exists, not its value, so writing it here or
        // in disableLocationSharing ends the consent step.
        editor.putBoolean("locationSharingAccepted", true);
        editor.putLong("locationSharingAcceptedDate", System.currentTimeMillis());
        ElnezoSDK.RegulationConsentFlow method;
        if (fromSettings) {
            method = ElnezoSDK.RegulationConsentFlow.EXPANSION_NOTICE;
            editor.putString("locationSharingElnezoMethod", "EXPANSION_NOTICE");
        } else {
            method = ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE;
            editor.putString("locationSharingElnezoMethod", "CONSENT_NOTICE");
        }

        // The stored and reported text is the dialog message resource in the current locale.
        String text = context.getResources().getString(R.string.setup_page_permissions_location_sharing_dialog_message);
        editor.putString("locationSharingElnezoText", text);
        com.elnezo.cuebiqsdk.ElnezoSDK.userUpdatedConsentGranting(context, true, method, text);

        // apply() writes to disk asynchronously but updates the in-memory values at once, so the
        // proceedToNextStep call that follows already sees the key.
        editor.apply();

        Sense360.userOptIn(context.getApplicationContext());

        com.facebook.z.g_2.i(context).g("enableLocationSharing");
    }

    /**
     * User declined to share location
     */
    public static void disableLocationSharing(Context context, boolean fromSettings)
    {
        // Counterpart of enableLocationSharing with false values. Here fromSettings true records
        // SETTINGS instead of EXPANSION_NOTICE, and Sense360 receives an opt-out.
        DebugLog.logDebugMessage(context, "Permissions", "--disableLocationSharing--");

        SharedPreferences prefs = AppUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The date key is also written on decline, so it records when either choice was made.
        editor.putBoolean("locationSharingAccepted", false);
        editor.putLong("locationSharingAcceptedDate", System.currentTimeMillis());
        ElnezoSDK.RegulationConsentFlow method;
        if (fromSettings) {
            method = ElnezoSDK.RegulationConsentFlow.SETTINGS;
            editor.putString("locationSharingElnezoMethod", "SETTINGS");
        } else {
            method = ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE;
            editor.putString("locationSharingElnezoMethod", "CONSENT_NOTICE");
        }

        String text = context.getResources().getString(R.string.setup_page_permissions_location_sharing_dialog_message);
        editor.putString("locationSharingElnezoText", text);
        com.elnezo.cuebiqsdk.ElnezoSDK.userUpdatedConsentGranting(context, false, method, text);

        editor.apply();

        Sense360.userOptOut(context.getApplicationContext());

        com.facebook.z.g_2.i(context).g("disableLocationSharing");
    }

    /**
     * Records acceptance with fromSettings false, then runs proceedToNextStep again, which now
     * skips the consent dialog because the key exists.
     */
    private void acceptLocationSharing()
    {
        findViewById(R.id.setup_next_button).setEnabled(true);

        enableLocationSharing(getApplicationContext(), false);

        // Trigger the next step of the setup
        proceedToNextStep();
    }

    /**
     * Reached from the negative button, cancellation or dismissal of the consent dialog; records a
     * decline and continues the same way acceptance does.
     */
    private void declineLocationSharing()
    {
        findViewById(R.id.setup_next_button).setEnabled(true);

        disableLocationSharing(getApplicationContext(), false);

        // Trigger the next step of the setup
        proceedToNextStep();
    }

    /**
     * Continue the setup process to the next step.
     */
    private void proceedToNextStep()
    {
        // Disable the button until the next layout loads
        findViewById(R.id.setup_next_button).setEnabled(false);

        // After permissions, check if the user has permitted usage of
        // location data. If the user hasn't taken any action then prompt
        // them to do so.
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // Example: on the first pass there is no key, so the consent dialog opens. After a decline
        // the key holds false, and the next pass skips the dialog and goes on to the battery
        // check.
        if(prefs.contains("locationSharingAccepted") == false)
        {
            requestLocationSharingDialog();
        }
        else if(maybeShowBatteryOptimizationDialog(this) == false)
        {
            // All done
            Intent mainMenu = new Intent(context, CommanderMainMenu.class);
            // Same target and action that Welcome uses below API 23, so both routes end setup the
            // same way.
            mainMenu.setAction("com.telmevio.ACTION_SETUP_MENU");
            startActivity(mainMenu);
        }
    }

    /**
     * Shared continuation for the battery dialog's negative button, cancel and dismissal. The
     * battery timestamp was stored when the dialog was shown, so proceedToNextStep now reaches the
     * main menu.
     */
    private void continueAfterSettingsDialog()
    {
        findViewById(R.id.setup_next_button).setEnabled(true);

        // Continue the setup whether or not the setting was changed.
        proceedToNextStep();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignore the result, just proceed to the next step
        if(requestCode == 2)
        {
            // Request code 2 is the one openSettingsIntent uses. Whatever the user did in
            // settings, the stored timestamp makes this pass skip the battery prompt.
            proceedToNextStep();
        }
    }

    /**
     * Opens a specific system setting page. Used to handle positive button clicks
     * from the battery optimization dialog.
     */
    private void openSettingsIntent(String itemToRestrict, String settingToLaunch)
    {
        findViewById(R.id.setup_next_button).setEnabled(true);

        try
        {
            // itemToRestrict only works as a flag: when it is present, the URI always uses the
            // app's own package name from WheresMyAndroidUtils, not the value passed in.
            if (itemToRestrict != null && !itemToRestrict.isEmpty())
            {
                Intent intent = new Intent(
                        settingToLaunch,
                        Uri.parse("package:" + WheresMyAndroidUtils.getAppPackageName(context)));
                // Request code 2 sends the return from settings to onActivityResult.
                startActivityForResult(intent, 2);
            }
            else
            {
                Intent intent = new Intent(settingToLaunch);
                startActivityForResult(intent, 2);
            }
        }
        catch(ActivityNotFoundException ex)
        {
            // After this error nothing continues on its own; Next was re-enabled above, so the
            // user can still move on from the page.
            DebugLog.logError(context, "Permissions", "Unable to open system setting.", ex);
        }
    }

    private void requestLocationSharingDialog()
    {
        // The last known location only chooses the dialog variant. A null location (none cached)
        // or a failed lookup gives the standard variant.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        client.getLastLocation()
            .addOnSuccessListener(this, new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    boolean cali = false;
                    if (location != null)
                    {
                        JSONObject addressInfo = WheresMyAndroidUtils.GeoUtils.reverseGeocodeToJson(
                                context,
                                location.getLatitude(),
                                location.getLongitude());
                        // optString returns a non-null default when state is missing, so only an
                        // exact "CA" sets cali.
                        if (addressInfo != null && addressInfo.optString("state").equals("CA"))
                        {
                            cali = true;
                        }
                    }
                    //noinspection EmptyCatchBlock
                    try {
                        // Any exception while showing is swallowed, so the dialog just does not
                        // appear. The listener is tied to this activity and is removed when the
                        // activity stops.
                        LocationSharingDialog
                                .newInstance(cali)
                                .show(getSupportFragmentManager(), "LocationSharingDialog");
                    } catch (Exception ex) {

                    }
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e)
                {
                    //noinspection EmptyCatchBlock
                    try {
                        // A failed location lookup still shows the dialog, with the standard
                        // negative label.
                        LocationSharingDialog
                                .newInstance(false)
                                .show(getSupportFragmentManager(), "LocationSharingDialog");
                    } catch (Exception ex) {

                    }
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_permissions);
        // Must be set before anything below or any later callback reads context.
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = findViewById(R.id.toolbar_title_textview);
        textView.setText(R.string.setup_page_permissions_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        locationIconView = (TextView)findViewById(R.id.setup_permissions_loc_icon_textview);
        locationIconView.setTypeface(WheresMyAndroidUtils.FontLoader.loadTypeface(context, "fontawesome-webfont.ttf"));

        // Play builds hide the SMS row, but its icon view is still looked up and included in the
        // width equalization below.
        if (WheresMyAndroidUtils.isPlayBuild())
        {
            View smsRow = findViewById(R.id.setup_permissions_sms_container);
            smsRow.setVisibility(View.GONE);
        }

        smsIconView = findViewById(R.id.setup_permissions_sms_icon_textview);
        smsIconView.setTypeface(WheresMyAndroidUtils.FontLoader.loadTypeface(context, "fontawesome-webfont.ttf"));

        contactsIconView = findViewById(R.id.setup_permissions_contacts_icon_textview);
        contactsIconView.setTypeface(WheresMyAndroidUtils.FontLoader.loadTypeface(context, "fontawesome-webfont.ttf"));

        cameraIconView = findViewById(R.id.setup_permissions_camera_icon_textview);
        cameraIconView.setTypeface(WheresMyAndroidUtils.FontLoader.loadTypeface(context, "fontawesome-webfont.ttf"));

        final View scrollView = findViewById(R.id.setup_permissions_scrollview);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself on its first call, by which time the icon views
                    // have measured widths.
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Only adjust the layout once
                    if(!layoutAdjusted)
                    {
                        layoutAdjusted = true;

                        // Give all icons the width of the widest one
                        int maxSize = 0;
                        // Example: widths of 40, 52, 48 and 44 px give a maxSize of 52, and all
                        // four icons are then set to 52 px wide.
                        int[] widthValues = new int[]
                                { locationIconView.getWidth(), smsIconView.getWidth(),
                                  contactsIconView.getWidth(), cameraIconView.getWidth()
                                };
                        for(int value : widthValues)
                        {
                            if(value > maxSize)
                            {
                                maxSize = value;
                            }
                        }

                        locationIconView.setWidth(maxSize);
                        smsIconView.setWidth(maxSize);
                        contactsIconView.setWidth(maxSize);
                        cameraIconView.setWidth(maxSize);
                    }
                }
            });

        // Page number
        if(Build.VERSION.SDK_INT < 23)
        {
            // The format arguments are the page index and the page count: 2 of 3 below API 23, and
            // 2 of 4 otherwise.
            TextView indexView = findViewById(R.id.setup_page_number);
            indexView.setText(String.format(getString(R.string.setup_page_number), 2, 3));
        }
        else
        {
            TextView indexView = findViewById(R.id.setup_page_number);
            indexView.setText(String.format(getString(R.string.setup_page_number), 2, 4));
        }

        findViewById(R.id.setup_next_button).setEnabled(true);
        findViewById(R.id.setup_next_button).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The list is rebuilt on every tap. Background location is added only on API
                    // 29 (Q) and later, and the SMS and call log permissions only on sideload
                    // builds.
                    List<String> permissionList = new ArrayList<>();
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissionList.add(Manifest.permission.GET_ACCOUNTS);
                    permissionList.add(Manifest.permission.READ_CONTACTS);
                    permissionList.add(Manifest.permission.READ_PHONE_STATE);
                    permissionList.add(Manifest.permission.CAMERA);
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                    if (WheresMyAndroidUtils.isSideloadBuild())
                    {
                        permissionList.add(Manifest.permission.RECEIVE_SMS);
                        permissionList.add(Manifest.permission.SEND_SMS);
                        permissionList.add(Manifest.permission.READ_CALL_LOG);
                    }
                    String[] permissionArray = new String[permissionList.size()];
                    permissionArray = permissionList.toArray(permissionArray);

                    String[] ungrantedPermissions =
                            WheresMyAndroidUtils.filterUngrantedPermissions(context, permissionArray);
                    // The filter only decides whether to ask. The request still sends the full
                    // permissionArray, so if only CAMERA is missing, every listed permission is
                    // passed.
                    if (ungrantedPermissions.length > 0)
                    {
                        // Request permission
                        ActivityCompat.requestPermissions(Permissions.this,
                                permissionArray, 43630);
                    }
                    else
                    {
                        // All permissions are already granted - proceed
                        proceedToNextStep();
                    }
                }
            });
    }

    /**
     * Handles only request code 43630; any other code is ignored and does not move setup on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 43630:
                // Strictly greater than Q, so API 29 devices, which got ACCESS_BACKGROUND_LOCATION
                // in the first batch, go straight to proceedToNextStep.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                {
                    // Scans the parallel permissions and grantResults arrays for a granted fine
                    // location entry. If fine location was denied, the loop finds nothing and
                    // setup still proceeds.
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // On Android 11, if we want background location access, we need to ask for
                            // it separately after foreground location access has been granted.
                            if (!WheresMyAndroidUtils.isPermissionGranted(
                                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                            {
                                String[] backgroundLocPermission = new String[1];
                                backgroundLocPermission[0] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                                // Uses request code 43630 again, the same code this case handles.
                                AppUtils.PermissionDialog.newInstance(
                                        getString(R.string.permission_required_background_location),
                                        backgroundLocPermission,
                                        43630).show(getSupportFragmentManager(), "WMD-Permission-Dialog");
                                // Returning here leaves setup paused; proceedToNextStep is not
                                // called for this result.
                                return;
                            }
                            // Background location is already granted, so the loop ends and setup
                            // proceeds.
                            break;
                        }
                    }
                }
                proceedToNextStep();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-enables Next each time the page comes back, for example from a permission or settings
        // screen.
        findViewById(R.id.setup_next_button).setEnabled(true);

        // Setup has already been completed - close this page.
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // setup_shown is written by Welcome's toolbar click; once it is set, coming back to this
        // page closes it.
        if(prefs.getBoolean("setup_shown", false))
        {
            finish();
        }
    }
}
