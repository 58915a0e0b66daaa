// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): hands
// on to Android's LocationManager, so a location set on the device reaches the app.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of all providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Fixes of the GPS and network providers (only passive ones for PRIORITY_NO_POWER) are sent to
     * the PendingIntent, at most one per fastest interval and smallest displacement.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        for (String provider : locationManager.getAllProviders()) {
            boolean wanted = request.priority == LocationRequest.PRIORITY_NO_POWER
                    ? LocationManager.PASSIVE_PROVIDER.equals(provider)
                    : LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider);
            if (wanted) {
                // Only fastestInterval sets the minimum time between fixes, and interval and
                // maxWaitTime go unused, whereas the real client aims at interval and may batch
                // fixes for up to maxWaitTime.
                locationManager.requestLocationUpdates(provider, request.fastestInterval,
                        request.smallestDisplacement, callbackIntent);
            }
        }
        return Tasks.forResult(null);
    }

    /** Ends the updates that requestLocationUpdates sent to this PendingIntent. */
    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }
}
