package com.elritec.wheresmyandroid.features;

import android.app.IntentService;
import android.content.Intent;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the transitions of the geofence set in GeofenceMenu. Leaving it runs the auto-theft
 * actions, whether or not auto-theft detection is on.
 */
public class GeofenceTransitionsService extends IntentService {

    public GeofenceTransitionsService() {
        super("GeofenceTransitionsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            DebugLog.logWarning(this, "GeofenceTransitionsService", GeofenceHelper.getGeofenceErrorMessage(this, event.getErrorCode()));
            return;
        }
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            AppUtils.runActions(this, "TRIGGER_GEOFENCE");
        }
    }
}
