package com.elritec.wheresmyandroid.features;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;

/**
 * Registers the stored geofence again (after a boot), the way GeofenceMenu added it: same id,
 * centre, radius and expiry, same PendingIntent to GeofenceTransitionsService. On success the
 * notification and the expiry alarm come back too. Stops itself when done.
 */
public class GeofenceAdder extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    protected Context context;
    protected GoogleApiClient apiClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }
        return START_NOT_STICKY;
    }

    /**
     * Equal to the one GeofenceMenu registers, so either side can remove the fence.
     */
    protected PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnected(Bundle bundle) {
        SharedPreferences settings = AppUtils.getPreferences(context);
        try {
            Geofence geofence = GeofenceHelper.createGeofence("wmd_stolen_geofence",
                    Double.parseDouble(settings.getString("geofenceLat", null)),
                    Double.parseDouble(settings.getString("geofenceLng", null)),
                    settings.getInt("geofenceRadius", 300),
                    settings.getLong("geofenceExpireAtTime", -1));
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofences(Collections.singletonList(geofence)).build();
            LocationServices.GeofencingApi.addGeofences(apiClient, request, getPendingIntent()).setResultCallback(this);
        } catch (Exception e) {
            DebugLog.logError(context, "GeofenceAdder", "Unable to add the geofence", e);
            finish();
        }
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            long expireAtTime = AppUtils.getPreferences(context).getLong("geofenceExpireAtTime", -1);
            GeofenceHelper.showGeofenceNotification(context, expireAtTime);
            GeofenceHelper.scheduleGeofenceAlarm(context, expireAtTime);
        } else {
            DebugLog.logWarning(context, "GeofenceAdder", GeofenceHelper.getGeofenceErrorMessage(context, status.getStatusCode()));
        }
        finish();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DebugLog.logWarning(context, "GeofenceAdder", "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.logWarning(context, "GeofenceAdder", "Connection failed: " + connectionResult.getErrorCode());
        finish();
    }

    protected void finish() {
        apiClient.disconnect();
        stopSelf();
    }
}
