// Stand-in for Google Play services' LocationResult (play-services-location): reads the fixes that
// Android's LocationManager puts into the intents it sends to a PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult extractResult(Intent intent) {
        List<Location> locations = new ArrayList<>();
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null) {
            for (Parcelable p : batch) {
                locations.add((Location) p);
            }
        } else {
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations.isEmpty() ? null : new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
