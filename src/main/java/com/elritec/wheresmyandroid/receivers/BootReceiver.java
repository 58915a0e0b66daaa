/*
 * Reacts to device-level broadcasts, chiefly boot completion and replacement of the app's own
 * package, by re-arming background features from stored preferences. onReceive pulls out the
 * action and hands it to handleDeviceEvent, which runs a fixed sequence of independent steps. Each
 * step has its own try block, so a failure in one does not stop the steps after it. Every
 * preference write goes through one editor that is applied once at the end. Two static helpers
 * build one-time notice emails in HTML and plain text and send them on a background thread.
 */
package com.elritec.wheresmyandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.MessagePoller;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.billing.RequestEliteStatus;
import com.elritec.wheresmyandroid.features.GeofenceAdder;
import com.elritec.wheresmyandroid.features.GpsPassiveLocation;
import com.elritec.wheresmyandroid.features.SimCardChecker;
import com.elritec.wheresmyandroid.menus.HideLauncher;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;

/**
 * Nothing here filters by action, so any action other than boot completed or package replaced
 * still runs every step that does not check the action.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves the action null, which handleDeviceEvent then turns into an empty
        // string.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        handleDeviceEvent(context, action);
    }

    /**
     * Being static, it needs no receiver instance. The action decides which boot-only or
     * update-only steps run, while the remaining steps run on every call, including one with an
     * empty or unknown action.
     */
    public static void handleDeviceEvent(Context context, String action) {
        if (action == null) {
            // Replacing null with an empty string lets every later action.equals(...) call run
            // without a null check; the empty string matches neither intent constant.
            action = "";
        }
        // This runs before the context check and is given a null context, so the event reaches the
        // log even when the method returns at once.
        DebugLog.logMessage(null, 2, "BootReceiver", "--execute-- action: " + action);
        if (context == null) {
            return;
        }
        SharedPreferences settings = AppUtils.getPreferences(context);
        // One editor collects every preference change made below, and nothing is persisted until
        // the apply at the end. Reads through settings in this method therefore still see the
        // values from before the event.
        SharedPreferences.Editor edit = settings.edit();
        try {
            WheresMyAndroidUtils.showBackgroundLocationPrompt(context);
        } catch (Exception ex) {

        }

        try {
            // The low-battery job is scheduled only on API 26 and higher, and either the alert
            // preference or the auto-theft low-battery condition is enough to schedule it.
            if (Build.VERSION.SDK_INT >= 26) {
                if (settings.getBoolean("low_batt_alert_enabled", FlagConstants.DEFAULT_LOW_BATT_ALERT_ENABLED) ||
                        settings.getBoolean("autoTheftConditionLowBatteryEnabled", false)) {
                    LowBatteryJobMonitor.scheduleJob(context);
                }
            }
        }
        catch (Exception ex) {}

        try {
            // The token refresh is skipped while is_logged_in is false or missing.
            if (settings.getBoolean("is_logged_in", false)) {
                CommanderUtil.updateFcmToken(context);
            }
        }
        catch (Exception ex) {

        }

        // update passive location
        try {
            // Passive updates are restarted for every action, while the GpsPassiveLocation service
            // is started only after a boot and only when passiveEnable is on.
            WheresMyAndroidUtils.LocationUtils.startPassiveLocationUpdates(context);

            if (settings.getBoolean("passiveEnable", FlagConstants.DEFAULT_PASSIVE_ENABLED) && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                GpsPassiveLocation.startService(context, "boot", 60, 5);
            }
        }
        catch (Exception ex) {}

        try {
            // Update-only steps: a one-time notice about the restored launcher icon, followed by
            // reapplying the icon state.
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // send a notice about the launcher icon getting restored.
                if (settings.getBoolean("hide_launcher_enabled", false) && WheresMyAndroidUtils.isPlayBuild()) {
                    // The sent flag is queued even when sendIconRestoredNotice returns early
                    // because no email was found. Once the edits are applied, the notice is never
                    // attempted again.
                    if (!settings.getBoolean("icon-dep-email-send", false)) {
                        String email = AppUtils.getAccountEmail(context);
                        // getAccountEmail may yield null or an empty string;
                        // sendIconRestoredNotice then returns without sending anything.
                        sendIconRestoredNotice(context, email);
                        edit.putBoolean("icon-dep-email-send", true);
                    }
                }

                if (WheresMyAndroidUtils.isPlayBuild()) {
                    // play builds never hide the launcher icon.
                    HideLauncher.applyLauncherIconState(context, false);
                }
                else {
                    // we're not on a play build, so respect the preference.
                    if (settings.getBoolean("hide_launcher_enabled", false)) {
                        // apply the launcher state.
                        HideLauncher.applyLauncherIconState(context, true);
                    }
                    else {
                        // apply the launcher state.
                        HideLauncher.applyLauncherIconState(context, false);
                    }
                }
            }
        }
        catch (Exception ex) {}

        try {
            // After an update, the UsbReceiver component's enabled state is set to match
            // autoTheftConditionUsbEnabled, which defaults to disabled.
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                if (settings.getBoolean("autoTheftConditionUsbEnabled", false)) {
                    WheresMyAndroidUtils.setComponentEnabledForClass(context, UsbReceiver.class, true);
                }
                else {
                    WheresMyAndroidUtils.setComponentEnabledForClass(context, UsbReceiver.class, false);
                }
            }
        }
        catch (Exception ex) {

        }

        // check the SIM card after boot
        try {
            // Both SIM checks run only on boot, each behind its own preference, so either one,
            // both or neither can run.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) && settings.getBoolean("sim_card_sim_enabled", FlagConstants.DEFAULT_SIM_CARD_SIM_ENABLED)) {
                SimCardChecker.checkSim(context);
            }
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) && settings.getBoolean("autoTheftConditionSimEnabled", false)) {
                SimCardChecker.checkTheftSim(context);
            }
        } catch (Exception ex) {

        }

        // clear the low battery alert active flag
        try {
            // Queued on every call regardless of action, so the active low-battery alert flag is
            // reset after each event.
            edit.putBoolean("low_batt_alert_active", false);
        }
        catch (Exception ex) {

        }

        try {
            // Both flags must be set. A missing custom title or message falls back to a string
            // resource, so null text is never passed to showNotification.
            if (settings.getBoolean("autoTheftTripped", false) && settings.getBoolean("autoTheftActionNotificationEnabled", false)) {
                String title = settings.getString("autoTheftActionNotificationTitle", null);
                String message = settings.getString("autoTheftActionNotificationMessage", null);

                if (title == null) {
                    title = context.getString(R.string.atd_action_notifi_def_title);
                }
                if (message == null) {
                    message = context.getString(R.string.atd_action_notifi_def_message);
                }

                Intent intentNotifi = new Intent();
                AppUtils.showNotification(context, 6574981, title, message, true, intentNotifi);
            }

            // shutdown the phone if its was shutdown last trip.
            if (settings.getBoolean("autoTheftShutdownTripped", false) && settings.getBoolean("autoTheftConditionShutdownEnabled", false)) {
                // This also needs both flags. The method only sends the command and leaves
                // autoTheftShutdownTripped as it is, so the next event will send it again.
                AppUtils.sendCommand(context, "TRIGGER_SHUTDOWN");
            }
        }
        catch (Exception ex) {

        }

        try {
            if (settings.getBoolean("geofenceEnabled", false)) {
                // An expiry of zero or less, including the -1 default when none was saved, is
                // treated as no expiry, and GeofenceAdder is started directly.
                long then = settings.getLong("geofenceExpireAtTime", -1);
                if (then > 0) {
                    // check if its expired. only schedule if its not expired.
                    if (System.currentTimeMillis() > then) {
                        // Once the expiry has passed, the geofence is switched off and its
                        // coordinates and expiry are removed, and GeofenceAdder is not started.
                        edit.putBoolean("geofenceEnabled", false)
                            .remove("geofenceLat")
                            .remove("geofenceLng")
                            .remove("geofenceExpireAtTime");
                    }
                    else {
                        // check if its going to expire in the next 10 minutes
                        long ten = 1000 * 60 * 10;
                        long tenminutesthen = System.currentTimeMillis() + ten;
                        // For example, an expiry 5 minutes away lies below now plus 600,000 ms, so
                        // only a log line is written. An expiry 15 minutes away starts
                        // GeofenceAdder.
                        if (then < tenminutesthen) {
                            DebugLog.logMessage(null, 3, "BootReceiver", "Geofence will expire soon anyway.");
                        }
                        else {
                            context.startService(new Intent(context, GeofenceAdder.class));
                        }
                    }
                }
                else {
                    context.startService(new Intent(context, GeofenceAdder.class));
                }
            }
        }
        catch (Exception ex) {

        }

        try {
            // refresh the elite status if it has not been checked for a week
            if (BillingUtil.isEliteEnabled(context)) {
                // Evaluates to 604,800,000 ms; the int product stays below Integer.MAX_VALUE
                // before it is widened to long.
                long sevenDays = 1000 * 60 * 60 * 24 * 7;
                long eliteExpireTime = settings.getLong("eliteExpireTime", -1);

                // With the -1 default the sum lies far in the past, so a missing eliteExpireTime
                // always starts RequestEliteStatus. Otherwise the refresh starts once the stored
                // time is more than seven days behind the current time.
                if (eliteExpireTime + sevenDays < System.currentTimeMillis()) {
                    context.startService(new Intent(context, RequestEliteStatus.class));
                }
            }
        }
        catch (Exception ex) {}

        try {
            // get any new messages
            if (settings.getBoolean("enable_message_system", FlagConstants.DEFAULT_MESSAGE_SYSTEM_ENABLED)) {
                // Runs for any action whenever enable_message_system is on, with the FlagConstants
                // default applying when it is unset.
                MessagePoller.fetchMessages(context);
            }
        }
        catch (Exception ex) {
        }

        // On Play builds, send the SMS privacy notice once.
        if (WheresMyAndroidUtils.isPlayBuild()) {
            // Same once-only pattern as the icon notice: the flag is queued whether or not an
            // email was found. This block has no catch, so an exception thrown here leaves the
            // method before the queued edits are applied.
            if (!settings.getBoolean("sms-dep-email-send", false)) {
                String email = AppUtils.getAccountEmail(context);
                sendSmsPrivacyNotice(context, email);
                edit.putBoolean("sms-dep-email-send", true);
            }
        }

        try {
            // Persists every change queued above in one write; apply updates memory at once and
            // writes to disk asynchronously.
            edit.apply();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns without sending when there is no context or no address. Otherwise it builds an HTML
     * body and a plain-text body with the same wording and sends both from a new thread. The
     * caller returns without waiting for the send, and the two bodies must be edited together.
     */
    public static void sendIconRestoredNotice(final Context context, final String email) {
        if (context == null) {
            return;
        }

        if (email == null || email.isEmpty()) {
            return;
        }

        // The thread is neither kept nor joined, so nothing here waits for sendEmail or sees its
        // outcome.
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                String subject = "Important changes to Where's My Droid";

                // The HTML version uses <br><br> between paragraphs and <h4> headings, while
                // plainBody uses blank lines and bare heading lines for the same sections.
                String body = "";

                body += "Recent changes to Google Play's policy has forced us to remove some features of the app to comply " +
                        "with these new rules. Here are the features that are effected.";

                body += "<br><br>";

                body += "<h4>Hidden Icon Feature</h4>";

                body += "This feature had to be removed from the app in order to comply. If you had this feature enabled, " +
                        "the icon has now been restored.";

                body += "<br><br>";

                body += "<h4>Alternatives</h4>";

                body += "So with these features being removed we understand that can be very frustrating, as you have probably " +
                        "come to rely on those features. To get around this we are hosting the app on our own website, as " +
                        "well as getting the app on other app stores. This is only recommend for advanced users, since sideloading " +
                        "apps is not as easy as downloading from the store and your phone will alert you that sideloading " +
                        "is unsafe. Check out our new downloads page for options: <a href='http://app-vendor.example/download.html'>app-vendor.example/download.html</a>";

                body += "<br><br>";

                body += "You have further questions or concern please email us at support@app-vendor.example.";

                String plainBody = "Recent changes to Google Play's policy has forced us to remove some features of the app to comply " +
                        "with these new rules. Here are the features that are effected.\n\n" +
                        "Hidden Icon Feature\n" +
                        "This feature had to be removed from the app in order to comply. If you had this feature enabled, " +
                        "the icon has now been restored.\n\n" +
                        "Alternatives\n" +
                        "So with these features being removed we understand that can be very frustrating, as you have probably " +
                        "come to rely on those features. To get around this we are hosting the app on our own website, as " +
                        "well as getting the app on other app stores. This is only recommend for advanced users, since sideloading " +
                        "apps is not as easy as downloading from the store and your phone will alert you that sideloading " +
                        "is unsafe. Check out our new downloads page for options: app-vendor.example/download.html\n\n" +
                        "You have further questions or concern please email us at support@app-vendor.example.";

                AppUtils.sendEmail(context, email, subject, plainBody, body, false);
            }
        });
        th.start();
    }

    /**
     * Same pattern as sendIconRestoredNotice with more sections. The context and email checks run
     * on the calling thread before any thread is created.
     */
    public static void sendSmsPrivacyNotice(final Context ctx, final String email) {
        if (ctx == null) return;
        if (email == null || email.isEmpty()) return;

        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {

                String subject = "Important changes to Where's My Droid";

                String body = "";

                body += "In an ongoing attempt to make Android devices more secure, Google Play is now limiting what apps have access " +
                        "your text messages and call logs. What does this mean for you and Where’s My Droid? A few features had to be " +
                        "removed or changed to comply with these new rules. Here is a list of all the features that are effected.";

                body += "<br><br>";

                body += "<h4>Texting Feature</h4>";

                body += "The texting feature had to be completely removed since we are no longer allowed to read or send text " +
                        "messages. If you usually send a text to find your phone you’ll need to setup a Commander account. Commander " +
                        "is our web-based interface used to locate your lost phone. Set it up from within the app in the Commander " +
                        "menu. Once your device is linked to an account you can access it at app-vendor.example from any web-enabled device. " +
                        "The web interface makes it easy to track all the devices on your account in one place.";

                body += "<br><br>";

                body += "<h4>Hidden Icon Feature</h4>";

                body += "This feature is still available but had to undergo a big change to comply. Since we can’t monitor " +
                        "outgoing calls, or texts, we had to come up with a new method to open the app. Now you’ll see a calculator " +
                        "app on your phone. If you open that, enter your code on the number pad, then hit the equals button, the " +
                        "app will open. This new method may leave the app open if you close it with the home button, so press " +
                        "your phones back button until the app closes to lock it.";

                body += "<br><br>";

                body += "<h4>Call Log and Landline Feature</h4>";

                body += "Both of these rely on reading the call log, and without access to the call log we had to remove them completely.";

                body += "<br><br>";

                body += "<h4>Alternatives</h4>";

                body += "So with all those features being removed we understand that can be very frustrating, as you have probably " +
                        "come to rely on those features. To get around this we are hosting the app on our own website, as " +
                        "well as getting the app on other app stores. This is only recommend for advanced users, since sideloading " +
                        "apps is not as easy as downloading from the store and your phone will alert you that sideloading " +
                        "is unsafe. Check out our new downloads page for options: <a href='http://app-vendor.example/download.html'>app-vendor.example/download.html</a>";

                body += "<br><br>";

                body += "If you wish to express to Google how you feel about this change you can join the conversation " +
                        "<a href='https://issuetracker.google.com/issues/122204049'>https://issuetracker.google.com/issues/122204049</a>";

                body += "<br><br>";

                body += "You can also read more on our blog <a href='http://vendor-blog.example/blog/sms-privacy-changes-to-android/'>http://vendor-blog.example/blog/sms-privacy-changes-to-android/</a>";

                // Plain-text counterpart of body, with newlines in place of the tags and bare
                // addresses in place of anchor elements.
                String plainBody = "In an ongoing attempt to make Android devices more secure, Google Play is now limiting what apps have access " +
                        "your text messages and call logs. What does this mean for you and Where’s My Droid? A few features had to be " +
                        "removed or changed to comply with these new rules. Here is a list of all the features that are effected.\n\n" +
                        "Texting Feature\n" +
                        "The texting feature had to be completely removed since we are no longer allowed to read or send text " +
                        "messages. If you usually send a text to find your phone you’ll need to setup a Commander account. Commander " +
                        "is our web-based interface used to locate your lost phone. Set it up from within the app in the Commander " +
                        "menu. Once your device is linked to an account you can access it at app-vendor.example from any web-enabled device. " +
                        "The web interface makes it easy to track all the devices on your account in one place.\n\n" +
                        "Hidden Icon Feature\n" +
                        "This feature is still available but had to undergo a big change to comply. Since we can’t monitor " +
                        "outgoing calls, or texts, we had to come up with a new method to open the app. Now you’ll see a calculator " +
                        "app on your phone. If you open that, enter your code on the number pad, then hit the equals button, the " +
                        "app will open. This new method may leave the app open if you close it with the home button, so press " +
                        "your phones back button until the app closes to lock it.\n\n" +
                        "Call Log and Landline Feature\n" +
                        "Both of these rely on reading the call log, and without access to the call log we had to remove them completely.\n\n" +
                        "Alternatives\n" +
                        "So with all those features being removed we understand that can be very frustrating, as you have probably " +
                        "come to rely on those features. To get around this we are hosting the app on our own website, as " +
                        "well as getting the app on other app stores. This is only recommend for advanced users, since sideloading " +
                        "apps is not as easy as downloading from the store and your phone will alert you that sideloading " +
                        "is unsafe. Check out our new downloads page for options: app-vendor.example/download.html \n\n" +
                        "If you wish to express to Google how you feel about this change you can join the conversation " +
                        "https://issuetracker.google.com/issues/122204049";


                AppUtils.sendEmail(ctx, email, subject, plainBody, body, false);
            }
        });
        th.start();
    }
}
