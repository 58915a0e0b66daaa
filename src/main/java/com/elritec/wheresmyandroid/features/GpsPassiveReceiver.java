/*
 * Receives batched fixes from the fused location provider and keeps at most one fix per
 * passiveInterval in the stored location history, which GpsPassiveUpdater uploads.
 * startLocationUpdates registers a request whose PendingIntent targets this service, and
 * stopLocationUpdates removes it by rebuilding an equal PendingIntent. onHandleIntent unpacks each
 * delivered LocationResult and passes every fix to processLocation. processLocation drops a fix
 * that is invalid, that comes too soon after the last stored fix, or that lies under 20 m from it;
 * otherwise it saves the fix as the new reference and appends it to the history. serviceContext is
 * set at the start of onHandleIntent, so processLocation must only run from there.
 */
package com.elritec.wheresmyandroid.features;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.telmevio.commander.report.LocationRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Listener for passive location updates. This listener stores the location for a periodic upload.
 */
public class GpsPassiveReceiver extends IntentService {

    /**
     * Set at the top of onHandleIntent; processLocation reads it for preferences, logging and
     * messages, so it is null until an intent has been handled.
     */
    private Context serviceContext;

    /**
     * Only ConnectionResult.SUCCESS counts as available; a missing, outdated or disabled Play
     * Services gives false.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        boolean isAvailable = false;

        if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS ) {
            isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * Builds the fused-provider request from the passiveInterval setting, which defaults to 1 day,
     * as in processLocation and GpsPassiveUpdater. The max wait of twice the interval lets the
     * provider batch fixes. For example, a 1-day interval allows up to 2 days of batched delivery.
     */
    private static LocationRequest createLocationRequest(Context context) {
        LocationRequest request = new LocationRequest();
        long interval = AppUtils.getSettings(context).getLong("passiveInterval", AlarmManager.INTERVAL_DAY);
        request.setInterval(interval);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The 10 s fastest interval bounds how often fixes can arrive when other apps ask for
        // locations, and the 20 m displacement matches the movement check in processLocation.
        request.setFastestInterval(10000);
        request.setSmallestDisplacement(20);
        request.setMaxWaitTime(interval * 2);

        return request;
    }

    /**
     * The same component, action and request code 0 give an equal PendingIntent, so
     * stopLocationUpdates can rebuild it to cancel the registration, and FLAG_UPDATE_CURRENT
     * reuses the one existing instance.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent( context, GpsPassiveReceiver.class );
        // This action must equal the string compared in onHandleIntent, or delivered results are
        // ignored.
        intent.setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES");

        return PendingIntent.getService( context, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT );
    }

    public GpsPassiveReceiver() {
        super("GpsPassiveReceiver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.logDebugNoContext("GpsPassiveReceiver", "--onHandleIntent--");


        serviceContext = this;

        try {
            if (intent != null) {
                final String action = intent.getAction();
                // Intents with any other action are dropped without logging.
                if ("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES".equals(action)) {
                    // extractResult gives null when the intent carries no location result, and
                    // then nothing is processed.
                    LocationResult result = LocationResult.extractResult(intent);
                    if (result != null) {
                        List<Location> locations = result.getLocations();
                        // Fixes are handled in delivery order, and the first one stored stamps
                        // passiveLastLocTime with the current time. With a positive interval the
                        // rest of the same batch then fails the time check, so a batch adds at
                        // most one point.
                        for(Location loc : locations) {
                            processLocation(loc);
                        }
                    }
                }
            } else {
                DebugLog.logError(this, "GpsPassiveReceiver", "Null intent", null);
            }
        } catch (Exception e) {
            DebugLog.logError(serviceContext, "GpsPassiveReceiver", "Unable to process location data.", e);
        }
    }

    /**
     * Requests passive location updates that are delivered to this service, if the flare or
     * passive location feature is enabled.
     */
    public static void startLocationUpdates(Context context) {
        if(context == null) {
            return;
        }

        DebugLog.logMessage(context, 1, "GpsPassiveReceiver", "--startLocationUpdates--");

        SharedPreferences settings = AppUtils.getPreferences(context);
        // Updates are requested when either the passive flag or the flare flag is true; only both
        // false returns early.
        if(settings.getBoolean("passiveEnable", FlagConstants.passiveEnabledDefault) == false
                && settings.getBoolean("low_batt_alert_enabled", false) == false) {

            DebugLog.logMessage(context, 3, "GpsPassiveReceiver",
                    "both flare and passive are disabled");
            return;
        }

        if(isPlayServicesAvailable(context) == false) {
            AppUtils.showMessage(context, "Must have Google Play Services installed for Flare or Passive Location feature.");
            return;
        }

        LocationRequest locReq = createLocationRequest(context);

        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            PendingIntent pendingIntent = createPendingIntent(context);
            // Requesting again with an equal PendingIntent replaces the earlier request rather
            // than adding a second one.
            client.requestLocationUpdates(locReq, pendingIntent);
        } catch(SecurityException e) {
            DebugLog.logMessageWithException(context, 4, "GpsPassiveReceiver", "Unable to start location updates.", e);
        }
    }

    /**
     * Removes the updates that startLocationUpdates requested, unless the flare still wants them.
     */
    public static void stopLocationUpdates(Context context) {
        // While the flare is enabled the request stays active even if passive location is turned
        // off.
        if(AppUtils.getPreferences(context).getBoolean("low_batt_alert_enabled", false)) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(createPendingIntent(context));
    }

    /**
     * Applies the checks in this order: validity, time since the last stored fix, then distance
     * from it. A fix is stored only if it passes all three.
     */
    private void processLocation(Location loc) {
        DebugLog.logDebugNoContext("GpsPassiveReceiver", "--processLocation--");

        SharedPreferences settings = AppUtils.getPreferences(serviceContext);
        LocationRecord locationRecord = new LocationRecord(serviceContext, loc, "interval");

        // A rejected fix leaves passiveLastLoc and passiveLastLocTime unchanged.
        if(locationRecord.isValid() == false) {
            DebugLog.logWarning(serviceContext, "GpsPassiveReceiver", "Bad location, not uploading.");
            AppUtils.showMessage(serviceContext, "Passive location - Bad location data, not uploading.");
            return;
        }

        long passiveInterval = AppUtils.getSettings(serviceContext).getLong("passiveInterval", AlarmManager.INTERVAL_DAY);
        long lastTime = settings.getLong("passiveLastLocTime", 0);

        // With the one-day default of 86,400,000 ms and a last store at time T, a fix at T+12h is
        // rejected and one at T+25h passes. Because the default lastTime is 0, the first fix
        // passes.
        if(System.currentTimeMillis() < lastTime + passiveInterval) {
            DebugLog.logDebugPersisted(serviceContext, "GpsPassiveReceiver", "already have recent location");
            return;
        }

        String lastLoc = settings.getString("passiveLastLoc", "");
        LocationRecord lastLocRecord = new LocationRecord(lastLoc);
        // If the stored string does not yield a valid record, the distance check is skipped and
        // the fix is accepted.
        if(lastLocRecord.isValid()) {
            float distance = WheresMyAndroidUtils.LocationUtils.distanceBetween(locationRecord, lastLocRecord);

            // A fix 15 m from the last stored one is rejected. Because the timestamp is not
            // updated, the next fix is checked again right away.
            if (distance < 20) {
                DebugLog.logDebugPersisted(serviceContext, "GpsPassiveReceiver", "Didn't move, not uploading location.");
                AppUtils.showMessage(serviceContext, "Passive location - Phone didn't move since last update, not uploading.");
                return;
            }
        }

        // Saved only after all checks pass; these two values become the reference for the time and
        // distance checks on later fixes.
        settings.edit()
                .putString("passiveLastLoc", locationRecord.toString())
                .putLong("passiveLastLocTime", System.currentTimeMillis())
                .apply();


        // Returns the backlog size after appending; the history is cleared only by
        // GpsPassiveUpdater after a successful upload.
        int backlogSize = WheresMyAndroidUtils.LocationUtils
                .appendLocationHistory(serviceContext, locationRecord);

        // Only logs a warning; the point is kept either way.
        if(backlogSize > 10) {
            DebugLog.logWarning(serviceContext, "GpsPassiveReceiver", "Over 10 location points backlogged.");
        }
    }
}
