/*
 * Serves as the common base activity for the menu screens and supplies shared options-menu
 * handling: up navigation, upgrade, uninstall, help, support mail and about. It also supplies a
 * back key that simply finishes, the static helpers createFeedbackIntent and
 * removeDeviceAndUninstall, and three dialog fragments. UninstallDialog ties two of these
 * together: its OK button calls removeDeviceAndUninstall. Its permission-result handler can follow
 * a granted fine-location request with a prompt for background location.
 */
package com.elritec.wheresmyandroid.menus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.billing.UpgradeMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMenu extends AppCompatActivity {

    /**
     * Builds a send-mail intent whose body carries the app version, a sideload suffix, the SIM
     * carrier and the device product and release. Any exception in the first attempt falls through
     * to a second attempt without the carrier line, and null is returned only if that also throws.
     */
    public static Intent createFeedbackIntent(Context context) {
        Intent emailIntent = null;

        try {
            // Get Carrier name
            String carrierName = null;
            String androidVersion = null;
            // The telephony lookup appears only in this first attempt; getSystemService can return
            // null, in which case the carrier line is simply left out.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                carrierName = manager.getSimOperatorName();
            }

            androidVersion = Build.PRODUCT + " " + Build.VERSION.RELEASE;
            StringBuilder intentText = new StringBuilder();
            // Four leading newlines place the diagnostic lines below an empty area in the mail
            // body.
            intentText.append("\n\n\n\n");
            intentText.append("WMD ");
            intentText.append(WheresMyAndroidUtils.getVersionName(context));
            if (WheresMyAndroidUtils.isSideloadBuild()) {
                intentText.append("-sideload");
            }
            intentText.append("\n");
            if (carrierName != null && !carrierName.isEmpty()) {
                intentText.append(carrierName + "\n");
            }
            if (androidVersion != null && !androidVersion.isEmpty()) {
                intentText.append(androidVersion + "\n");
            }

            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // The recipient and subject depend on tier: elite gets its own address and subject;
            // pro and free share one address but differ in subject.
            if (BillingUtil.isElite(context)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"elite-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help (Elite)");
            } else if (BillingUtil.isPro(context)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"pro-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help (Pro)");
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"pro-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help");
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, intentText.toString());
            return emailIntent;
        } catch (Exception e) {
        }

        // Fallback path: the same body without the carrier line, and the release line is followed
        // by a newline even when it is empty.
        try
        {
            String androidVersion = Build.PRODUCT + " " + Build.VERSION.RELEASE;
            StringBuilder intentText = new StringBuilder();
            intentText.append("\n\n\n\n");
            intentText.append("WMD ");
            intentText.append(WheresMyAndroidUtils.getVersionName(context));
            if (WheresMyAndroidUtils.isSideloadBuild()) {
                intentText.append("-sideload");
            }
            intentText.append("\n");
            if (androidVersion != null && !androidVersion.isEmpty()) {
                intentText.append(androidVersion);
            }
            intentText.append("\n");

            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            if (BillingUtil.isElite(context)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"elite-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help (Elite)");
            } else if (BillingUtil.isPro(context)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"pro-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help (Pro)");
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"pro-support@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Where's My Droid Help");
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, intentText.toString());
            return emailIntent;
        }
        catch (Exception e) {
            // Callers must handle a null intent from this path.
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void removeDeviceAndUninstall(Context context) {
        Intent i= new Intent(context, HTTPRequestService.class);
        Bundle extras = new Bundle();

        SharedPreferences prefs = AppUtils.getPrefs(context);
        // Missing credentials default to empty strings and are still sent.
        String username = prefs.getString("com-username", "");
        String authToken = prefs.getString("com-auth", "");
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("action", "deleteDevice");
            jsonData.put("userId", username);
            jsonData.put("auth", authToken);
            jsonData.put("deviceId", CommanderUtil.getDeviceId(context));
            jsonData.put("isSelf", true);
        }
        catch(JSONException e) {
            DebugLog.logMessageWithException(context, Log.INFO,
                    "BaseMenu", "Unable to create deleteDevice request.", e);
        }
        extras.putString("com.telmevio.httpRequest.URL", "https://commander.example/mobile_api");
        extras.putString("com.telmevio.httpRequest.REQUEST_DATA", jsonData.toString());
        i.putExtras(extras);
        // The request text is already serialized into the extras here, so clearing the credentials
        // right after does not affect what the service sends.
        context.startService(i);

        CommanderUtil.clearCredentials(context);
        if(BillingUtil.isElite(context)) {
            BillingUtil.onEliteUninstall(context);
        }

        // Remove device admin
        try {
            // Android does not let an app be uninstalled while it is an active device admin, so
            // admin rights are removed before the uninstall prompt.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName devAdminReceiver = new ComponentName(context, DeviceAdmin.DeviceAdminWMDReceiver.class);
            devicePolicyManager.removeActiveAdmin(devAdminReceiver);
        }
        catch(Exception e) {
            DebugLog.logMessageWithException(context, Log.INFO,
                    "BaseMenu", "Unable to remove as device admin.", e);
        }

        // uninstall package
        DebugLog.logMessage(context, Log.VERBOSE, "BaseMenu", "package:" + WheresMyAndroidUtils.getAppPackageName(context));
        try {
            Uri packageUri = Uri.parse("package:" + WheresMyAndroidUtils.getAppPackageName(context));
            // ACTION_UNINSTALL_PACKAGE exists from API 14, which matches the TargetApi annotation
            // on this method.
            context.startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri));
        }
        catch(Exception e) {
            DebugLog.logMessageWithException(context, Log.INFO,
                    "BaseMenu", "Unable to uninstall", e);
        }
    }

    /**
     * Wraps the feedback intent in a chooser; any exception is swallowed, so a failure shows
     * nothing to the user.
     */
    public void sendSupportMail(){
        try {
            startActivity(Intent.createChooser(createFeedbackIntent(this), "Send mail..."));
        } catch (Exception e) {
            return;
        }
    }

    public void openUpgrade()
    {
        Intent upgradeIntent = new Intent(this, UpgradeMenu.class);
        startActivity(upgradeIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class AboutDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            StringBuilder message = new StringBuilder();
            message.append(getString(com.talvato.android.quinoa.lib.R.string.app_name));
            message.append("\n");
            message.append(" v");
            message.append(WheresMyAndroidUtils.getVersionName(getContext()));
            if (WheresMyAndroidUtils.isSideloadBuild()) {
                message.append("-sideload");
            }
            message.append("\n");
            message.append(getString(R.string.copyright));

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message.toString())
                    .setPositiveButton(R.string.ok, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Reads the optional argument keys "title", "message" and "infoUrl"; each one that is absent
     * is left out, and with no arguments the dialog has only an OK button.
     */
    public static class MessageDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle args = getArguments();

            // Get the data we need
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (args != null) {
                String titleStr = args.getString("title", null);
                if (titleStr != null) {
                    builder.setTitle(titleStr);
                }
                String messageStr = args.getString("message", null);
                if (messageStr != null) {
                    builder.setMessage(messageStr);
                }

                final String infoUrl = args.getString("infoUrl", null);
                // The "more info" button is added only for a non-empty URL and opens it with
                // ACTION_VIEW.
                if (infoUrl != null && !infoUrl.isEmpty()) {
                    builder.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent infoIntent = new Intent();
                            infoIntent.setAction(Intent.ACTION_VIEW);
                            infoIntent.setData(Uri.parse(infoUrl));
                            startActivity(infoIntent);
                        }
                    });
                }
            }

            builder.setPositiveButton(R.string.ok, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Confirms uninstalling; elite users get an extra warning appended to the message. Cancel does
     * nothing, and OK starts removeDeviceAndUninstall with the hosting activity as its context.
     */
    public static class UninstallDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Get the data we need
            String dialogMessage = getString(R.string.uninstall_confirm);
            if (BillingUtil.isElite(getContext())) {
                dialogMessage += "\n\n" + getString(R.string.commander_manage_remove_elite_required) + " " + getString(R.string.commander_manage_remove_elite_lose);
            }

            // Create the AlertDialog object and return it
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(dialogMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseMenu.removeDeviceAndUninstall(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity directly; every other key returns false without
        // reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            // Up navigation finishes the activity after a 300 ms delay rather than at once, and
            // returns true so the superclass never sees the item.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            }, 300);

            // Do not call the super class since it is already taken care of
            return true;
        }
        if (id == R.id.action_upgrade) {
            openUpgrade();
            return true;
        }
        if (id == R.id.action_uninstall) {
            UninstallDialog uninstallDialog = new UninstallDialog();
            uninstallDialog.show(getSupportFragmentManager(), "WMD-Uninstall");
            return true;
        }
        if (id == R.id.action_help) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://support.example/support.html"));
            startActivity(intent);
            return true;
        }
        // The support item returns no value of its own here, so after the mail chooser it also
        // reaches the superclass handler.
        if (id == R.id.action_support) {
            sendSupportMail();
        } else if (id == R.id.action_about) {
            DialogFragment aboutDialog = new AboutDialog();
            aboutDialog.show(getSupportFragmentManager(), "WMD-About");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same check as BackgroundLocationPermission, except this version never finishes the
        // activity: it only shows the background-location dialog when fine location was just
        // granted and background location is still missing.
        if (requestCode == 43630 && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (!WheresMyAndroidUtils.isPermissionGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                        AppUtils.PermissionDialog.newInstance(getString(R.string.permission_required_background_location),
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 43630)
                                .show(getSupportFragmentManager(), "WMD-Permission-Dialog");
                    break;
                }
            }
        }
    }
}
