/*
 * Sets up and tears down a single geofence that only reports exits, together with its expiry alarm
 * and an ongoing status notification. createGeofence turns an absolute expiry timestamp into the
 * relative duration the location API expects. scheduleGeofenceAlarm arms a wake-up at that same
 * timestamp to start GeofenceAlarmService, and showGeofenceNotification posts notification 436.
 * disableGeofence undoes this state: it cancels notification 436, clears the stored geofence
 * preferences, cancels the alarm and broadcasts a disable request inside the process. Cancelling
 * works because createAlarmIntent builds an equal PendingIntent on every call.
 */
package com.elritec.wheresmyandroid.features;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.menus.GeofenceMenu;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceHelper {

    public static Geofence createGeofence(String id, double latitude, double longitude, float radius, long expireAtTime) {
        // An expireAtTime of zero or less means no expiry. Otherwise the wall-clock timestamp
        // becomes a duration from now; for example, an expiry 600,000 ms after the current time
        // gives 600,000.
        long duration = (expireAtTime > 0) ? expireAtTime - System.currentTimeMillis() : Geofence.NEVER_EXPIRE;
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(duration)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    public static void scheduleGeofenceAlarm(Context context, long expireAtTime) {
        // Zero or less is the same no-expiry case as in createGeofence, so no alarm is armed.
        if (expireAtTime <= 0) {
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP is measured against wall-clock time and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, expireAtTime, createAlarmIntent(context));
    }

    public static void cancelGeofenceAlarm(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager cancels by matching an equal PendingIntent, so createAlarmIntent must keep
        // building the same one that scheduleGeofenceAlarm used.
        alarmManager.cancel(createAlarmIntent(context));
    }

    public static void showGeofenceNotification(Context context, long expireAtTime) {
        String message;
        if (expireAtTime > 0) {
            String formattedTime = WheresMyAndroidUtils.formatTime(expireAtTime);
            String timeDisplay = formattedTime;
            long timeDiff = expireAtTime - System.currentTimeMillis();
            // The date is added only when the expiry is more than one day away. An expiry 30 hours
            // ahead shows the time and the date, while one 3 hours ahead shows the time alone.
            if (timeDiff > AlarmManager.INTERVAL_DAY) {
                timeDisplay = formattedTime + " " + WheresMyAndroidUtils.formatDate(expireAtTime, 0);
            }
            message = String.format(context.getString(R.string.geofence_menu_notification_message), timeDisplay);
        } else {
            message = context.getString(R.string.geofence_menu_notification_message_none);
        }

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Puts the parent chain declared for MainMenu ahead of GeofenceMenu, so tapping the
        // notification opens GeofenceMenu with a back stack behind it.
        stackBuilder.addParentStack(MainMenu.class);
        stackBuilder.addNextIntent(new Intent(context, GeofenceMenu.class));

        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent. The
        // same intent serves as both the tap target and the action button.
        final PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels are required from Android O onward. Creating a channel that already exists
        // under the same id does not add a second one, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "wmd_channel_02", context.getString(R.string.geofence_menu_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wmd_channel_02");
        builder.setSmallIcon(R.drawable.notifi_icon);
        builder.setContentTitle(context.getString(R.string.geofence_menu_notification_title));
        builder.setContentText(message);
        // Secret visibility hides the notification on the lock screen. Because it is ongoing and
        // not auto-cancelled, it stays until disableGeofence cancels id 436.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(false);
        builder.setContentIntent(contentIntent);
        builder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.geofence_menu_notification_action), contentIntent));
        if (expireAtTime > 0) {
            // When an expiry is set, the notification's timestamp shows the expiry rather than the
            // time it was posted.
            builder.setWhen(expireAtTime);
        }

        final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under id 436 replaces the earlier geofence notification instead of adding
        // another one.
        mgr.notify(436, builder.build());
    }

    public static void disableGeofence(Context context) {
        AppUtils.cancelNotification(context, 436);

        // commit writes synchronously, so the cleared preferences are saved before the alarm is
        // cancelled and the broadcast is sent.
        AppUtils.getPreferences(context).edit()
                .putBoolean("geofenceEnabled", false)
                .remove("geofenceLat")
                .remove("geofenceLng")
                .remove("geofenceExpireAtTime")
                .commit();

        cancelGeofenceAlarm(context);

        Intent intent = new Intent("com.telmevio.GeofenceMenu.BROADCAST");
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.telmevio.GeofenceMenu.DISABLE_GEOFENCE", true);
        intent.putExtras(bundle);
        // A local broadcast reaches only receivers registered in this process; the boolean extra
        // marks it as a disable request.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static PendingIntent createAlarmIntent(Context context) {
        final Intent intent = new Intent(context, GeofenceAlarmService.class);
        // Because the request code and flags are fixed, every call yields an equal PendingIntent,
        // which cancelGeofenceAlarm depends on.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    public static String getGeofenceErrorMessage(Context context, int errorCode) {
        Resources resources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return resources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return resources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return resources.getString(R.string.geofence_too_many_pending_intents);
            default:
                // Any code not listed above falls back to the not-available text with a prefix
                // added.
                return "Unknown Error: " + resources.getString(R.string.geofence_not_available);
        }
    }

}
