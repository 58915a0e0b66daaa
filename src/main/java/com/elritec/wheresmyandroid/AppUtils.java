package com.elritec.wheresmyandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.features.LockManager;
import com.elritec.wheresmyandroid.features.RingService;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;

import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the whole app: the one settings file, messages and notifications for the user,
 * e-mail through the backend, the auto-theft trigger and the replies to a sender or to the
 * Commander console.
 */
public class AppUtils {

    /**
     * The backend that e-mails, replies, status and elite requests go to.
     */
    public static final String SERVER_URL = "https://backend.example/mobile_api";

    /**
     * The recipient that stands for the address of the Commander account.
     */
    public static final String COMMANDER_EMAIL = "Commander_Email";

    private static final String CHANNEL_ID = "wmd_channel_03";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Every name the code uses for the settings returns this one file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getPrefs(context);
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return getPrefs(context);
    }

    public static SharedPreferences getSettings(Context context) {
        return getPrefs(context);
    }

    /**
     * Many callers run on worker threads, so the toast is always posted to the main thread.
     */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * A null title becomes the app name. An ongoing notification cannot be swiped away; an alerting
     * one rings and shows at high priority. Tapping opens the intent, if any.
     */
    public static Notification buildNotification(Context context, String title, String text,
                                                 boolean ongoing, boolean alert, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        if (title == null) {
            title = context.getString(R.string.app_name);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(ongoing)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        if (alert) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Id 0 picks a new id. The id used is returned so the caller can cancel the notification.
     */
    public static int postNotification(Context context, int id, String title, String text,
                                       boolean ongoing, Intent intent) {
        if (id == 0) {
            id = randomInt(100, 999);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, buildNotification(context, title, text, ongoing, true, intent));
        return id;
    }

    public static void showNotification(Context context, int id, String title, String text,
                                        boolean ongoing, Intent intent) {
        postNotification(context, id, title, text, ongoing, intent);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Tells the person holding the device. The same text replaces its own earlier notification.
     */
    public static void notifyUser(Context context, String text) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        postNotification(context, text.hashCode(), null, text, false, open);
    }

    /**
     * Replies to whoever sent a command: an e-mail address gets an e-mail, anything else is taken
     * for a phone number and gets a text message.
     */
    public static void notifyUser(Context context, String to, String text) {
        if (WheresMyAndroidUtils.isValidEmail(to)) {
            sendEmail(context, to, context.getString(R.string.app_name), text);
            return;
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            sms.sendMultipartTextMessage(to, null, sms.divideMessage(text), null, null);
        } catch (Exception e) {
            DebugLog.logError(context, "AppUtils", "Unable to send reply to " + to, e);
        }
    }

    public static void sendRingResponse(Context context, String to, String text) {
        notifyUser(context, to, text);
    }

    /**
     * Sends a status code to the Commander console, in the background.
     */
    public static void notifyCommander(Context context, int code) {
        SharedPreferences prefs = getPrefs(context);
        JSONObject request = new JSONObject();
        try {
            request.put("action", "sendResponse");
            request.put("userId", prefs.getString("com-username", ""));
            request.put("auth", prefs.getString("com-auth", ""));
            request.put("deviceId", CommanderUtil.getDeviceId(context));
            request.put("response", CommanderUtil.createResponse(code).toString());
        } catch (JSONException e) {
            DebugLog.logError(context, "AppUtils", "Unable to create response.", e);
            return;
        }
        HTTPRequestService.requestInBackground(context, HTTPRequestService.parseUrl(SERVER_URL), request, 3);
    }

    public static void sendRemoteCommand(Context context, int code) {
        notifyCommander(context, code);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        sendEmail(context, to, subject, body, null, true);
    }

    /**
     * The backend sends the mail. In the background the call returns at once; otherwise it waits
     * for the server.
     */
    public static void sendEmail(Context context, String to, String subject, String plainBody,
                                 String htmlBody, boolean inBackground) {
        if (COMMANDER_EMAIL.equals(to)) {
            to = CommanderUtil.getSavedEmail(context);
        }
        if (to == null || to.isEmpty()) {
            DebugLog.logWarning(context, "AppUtils", "No address to send the e-mail to.");
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("action", "sendEmail");
            request.put("to", to);
            request.put("subject", subject);
            request.put("body", plainBody);
            request.put("html", htmlBody);
        } catch (JSONException e) {
            DebugLog.logError(context, "AppUtils", "Unable to create e-mail request.", e);
            return;
        }
        URL url = HTTPRequestService.parseUrl(SERVER_URL);
        if (inBackground) {
            HTTPRequestService.requestInBackground(context, url, request, 3);
        } else {
            HTTPRequestService.requestWithRetries(context, url, request, 3);
        }
    }

    /**
     * Asks the backend for its status; with messages it also returns the message system's latest
     * message. "status" is 0 when the server answered, otherwise the request's failure code.
     */
    public static JSONObject fetchServerStatus(Context context, boolean withMessages) {
        JSONObject status = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("action", "getStatus");
            request.put("messageSystem", withMessages);
            JSONObject result = HTTPRequestService.requestWithRetries(context,
                    HTTPRequestService.parseUrl(SERVER_URL), request, 3);
            boolean ok = result.optBoolean("success") && result.optInt("code") == 100;
            status.put("status", ok ? 0 : result.optInt("code", -1));
            JSONObject extras = result.optJSONObject("extras");
            if (extras != null) {
                status.put("messageSystem", extras.optJSONObject("messageSystem"));
            }
        } catch (JSONException e) {
            DebugLog.logError(context, "AppUtils", "Unable to read server status.", e);
        }
        return status;
    }

    /**
     * Runs the auto-theft actions the user chose, when auto-theft detection is on.
     */
    public static void triggerAction(Context context, String trigger) {
        DebugLog.logDebugPersisted(context, "AppUtils", "Trigger: " + trigger);
        if (getPrefs(context).getBoolean("autoTheftEnabled", false)) {
            runActions(context, trigger);
        }
    }

    /**
     * Runs the auto-theft actions the user chose, whether or not auto-theft detection is on.
     */
    public static void runActions(Context context, String trigger) {
        SharedPreferences prefs = getPrefs(context);
        logEvent(context, "Auto-theft detection triggered: " + trigger);
        // BootReceiver shows the notice again after a restart while this is set.
        prefs.edit().putBoolean("autoTheftTripped", true).apply();

        if (prefs.getBoolean("autoTheftActionNotificationEnabled", false)) {
            String title = prefs.getString("autoTheftActionNotificationTitle",
                    context.getString(R.string.atd_action_notifi_def_title));
            String message = prefs.getString("autoTheftActionNotificationMessage",
                    context.getString(R.string.atd_action_notifi_def_message));
            showNotification(context, 6574981, title, message, true, new Intent());
        }

        if (prefs.getBoolean("autoTheftActionScreenLockEnabled", false)) {
            LockManager.lockDevice(context, prefs.getString("autoTheftActionScreenLockPassword", null), true);
        }

        if (prefs.getBoolean("autoTheftActionRingEnabled", false)) {
            Intent ring = new Intent(context, RingService.class);
            ring.putExtra("com.telmevio.RingService.OPTIONS", 1);
            ring.putExtra("com.telmevio.Ring.SIREN", true);
            context.startService(ring);
        }

        if (prefs.getBoolean("autoTheftActionEmailEnabled", true)) {
            StringBuilder body = new StringBuilder(context.getString(R.string.atd_email_body,
                    trigger, DateFormat.getDateTimeInstance().format(new Date())));
            if (prefs.getBoolean("autoTheftActionEmailOptionGps", true)) {
                try {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        body.append("\n").append(context.getString(R.string.atd_email_location,
                                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
                    }
                } catch (SecurityException e) {
                    DebugLog.logWarning(context, "AppUtils", "No location permission for the e-mail.");
                }
            }
            if (prefs.getBoolean("autoTheftActionEmailOptionStats", true)) {
                body.append("\n").append(context.getString(R.string.atd_email_stats,
                        WheresMyAndroidUtils.getBatteryLevelPercent(context),
                        String.valueOf(WheresMyAndroidUtils.getPhoneNumber(context))));
            }
            sendEmail(context, prefs.getString("autoTheftActionEmailAddress", COMMANDER_EMAIL),
                    context.getString(R.string.atd_email_subject), body.toString());
        }
    }

    public static void sendTrigger(Context context, String trigger) {
        triggerAction(context, trigger);
    }

    public static void sendCommand(Context context, String trigger) {
        triggerAction(context, trigger);
    }

    /**
     * Appends a dated entry to the activity log ("~" separated, newest last).
     */
    public static void logEvent(Context context, String event) {
        SharedPreferences prefs = getPrefs(context);
        String entry = DateFormat.getDateTimeInstance().format(new Date()) + " - " + event;
        prefs.edit().putString("response_log", prefs.getString("response_log", "") + "~" + entry).apply();
    }

    /**
     * The names of the device's Google accounts, which are e-mail addresses, or null when there are
     * none or they may not be read.
     */
    public static String[] getAccounts(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length == 0) {
                return null;
            }
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            return names;
        } catch (SecurityException e) {
            DebugLog.logWarning(context, "AppUtils", "Accounts may not be read.");
            return null;
        }
    }

    public static String[] getEmailAccounts(Context context) {
        return getAccounts(context);
    }

    public static String getAccountEmail(Context context) {
        String[] accounts = getAccounts(context);
        return accounts == null ? null : accounts[0];
    }

    /**
     * The addresses the user verified with AddEmailDialog, or null when there are none.
     */
    public static String[] getEmailList(Context context) {
        String stored = getPrefs(context).getString("verifiedEmails", "");
        return stored.isEmpty() ? null : stored.split(",");
    }

    public static String[] getEmailAddresses(Context context) {
        return getEmailList(context);
    }

    private static void addVerifiedEmail(Context context, String email) {
        String[] stored = getEmailList(context);
        List<String> emails = stored == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(stored));
        if (!emails.contains(email)) {
            emails.add(email);
            getPrefs(context).edit().putString("verifiedEmails", TextUtils.join(",", emails)).apply();
        }
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Kind 1 gives digits only; any other kind also uses capital letters.
     */
    public static String generateCode(int kind, int length) {
        String chars = kind == 1 ? "0123456789" : "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    public static boolean containsLetters(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsSymbols(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps letters, digits, spaces and . _ ' -, the characters a device name may hold.
     */
    public static String stripIllegalChars(String name) {
        return name.replaceAll("[^\\p{L}\\p{N} ._'-]", "");
    }

    public static void addNoteCard(Context context, ViewGroup parent, String text) {
        TextView card = (TextView) LayoutInflater.from(context).inflate(R.layout.note_card, parent, false);
        card.setText(text);
        parent.addView(card);
    }

    /**
     * Explains why permissions are needed; OK asks for them through the activity, so its
     * onRequestPermissionsResult receives the request code.
     */
    public static class PermissionDialog extends DialogFragment {

        public static PermissionDialog newInstance(String message, String[] permissions, int requestCode) {
            PermissionDialog dialog = new PermissionDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putStringArray("permissions", permissions);
            args.putInt("requestCode", requestCode);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    args.getStringArray("permissions"), args.getInt("requestCode"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel(dialog);
                        }
                    })
                    .create();
        }

        /** Cancel and Back answer the request as refused. */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            String[] permissions = getArguments().getStringArray("permissions");
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            getActivity().onRequestPermissionsResult(getArguments().getInt("requestCode"), permissions, results);
        }
    }

    /**
     * Adds an e-mail address in two steps: the address, to which a code is sent, then that code.
     * The outcome goes out as a local VerifyEmailDialog broadcast (status 1 = verified).
     */
    public static class AddEmailDialog extends DialogFragment {

        public static AddEmailDialog newInstance(Context context, String email) {
            AddEmailDialog dialog = new AddEmailDialog();
            Bundle args = new Bundle();
            args.putString("email", email);
            dialog.setArguments(args);
            return dialog;
        }

        public static AddEmailDialog create(Context context, String email) {
            return newInstance(context, email);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String email = getArguments().getString("email");
            final String code = getArguments().getString("code");
            final EditText input = new EditText(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.verify_email_title)
                    .setView(input)
                    .setNegativeButton(android.R.string.cancel, null);
            if (code == null) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                input.setText(email);
                builder.setMessage(R.string.verify_email_enter_address)
                        .setPositiveButton(R.string.verify_email_send_code, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendCode(input.getText().toString().trim());
                            }
                        });
            } else {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setMessage(getString(R.string.verify_email_enter_code, email))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishVerify(email, code.equals(input.getText().toString().trim()));
                            }
                        });
            }
            return builder.create();
        }

        private void sendCode(String address) {
            Context context = getActivity();
            if (!WheresMyAndroidUtils.isValidEmail(address)) {
                showToast(context, getString(R.string.verify_email_invalid));
                return;
            }
            String code = generateCode(1, 6);
            sendEmail(context, address, getString(R.string.verify_email_subject),
                    getString(R.string.verify_email_body, code));
            AddEmailDialog next = newInstance(context, address);
            next.getArguments().putString("code", code);
            next.show(getFragmentManager(), getTag());
        }

        private void finishVerify(String email, boolean verified) {
            Context context = getActivity();
            if (verified) {
                addVerifiedEmail(context, email);
            } else {
                showToast(context, getString(R.string.verify_email_wrong_code));
            }
            Intent result = new Intent("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT");
            result.putExtra("com.telmevio.dialog.VerifyEmailDialog.STATUS_CODE", verified ? 1 : 0);
            result.putExtra("com.telmevio.dialog.VerifyEmailDialog.EMAIL", email);
            LocalBroadcastManager.getInstance(context).sendBroadcast(result);
        }
    }
}
