package com.elritec.wheresmyandroid.features;

import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

/**
 * Started by the expiry alarm: removes the geofence from location services, then turns it off in
 * the app (settings, notification, alarm, menu) whatever the removal's result, since the fence
 * expires there on its own too.
 */
public class GeofenceAlarmService extends GeofenceAdder {

    @Override
    public void onConnected(Bundle bundle) {
        try {
            LocationServices.GeofencingApi.removeGeofences(apiClient, getPendingIntent()).setResultCallback(this);
        } catch (SecurityException e) {
            finish();
        }
    }

    @Override
    public void onResult(Status status) {
        finish();
    }

    @Override
    protected void finish() {
        GeofenceHelper.disableGeofence(context);
        super.finish();
    }
}
