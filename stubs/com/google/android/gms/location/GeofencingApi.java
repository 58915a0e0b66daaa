// Stand-in for Google Play services' GeofencingApi (play-services-location): keeps the fences it is
// given, with the PendingIntent each was registered for, in one list for the whole process.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {

    /** The fences registered now, oldest first. */
    public static final List<Geofence> geofences = new ArrayList<>();

    /** A fence with the id of one already registered replaces it. Needs fine location access. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofences need ACCESS_FINE_LOCATION");
        }
        // Neither the client's connection nor any count is checked; the real API needs a connected
        // client and refuses more than 100 active fences per app with GEOFENCE_TOO_MANY_GEOFENCES.
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                remove(geofence.getRequestId(), null);
                geofence.pendingIntent = pendingIntent;
                geofences.add(geofence);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    /** Removes every fence registered with this PendingIntent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        synchronized (geofences) {
            remove(null, pendingIntent);
        }
        return new PendingResult<>(new Status(0));
    }

    private static void remove(String requestId, PendingIntent pendingIntent) {
        for (Iterator<Geofence> it = geofences.iterator(); it.hasNext(); ) {
            Geofence geofence = it.next();
            if (geofence.getRequestId().equals(requestId) || geofence.pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
    }
}
