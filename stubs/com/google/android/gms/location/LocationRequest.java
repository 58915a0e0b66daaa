// Stand-in for Google Play services' LocationRequest (play-services-location), with the real
// defaults (one hour interval, fastest a sixth of it, balanced power).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000;
    long fastestInterval = 600000;
    float smallestDisplacement;
    long maxWaitTime;

    public LocationRequest setInterval(long millis) {
        // The real setter also moves a fastest interval that was never set to a sixth of this
        // value; here it stays at 600000.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }
}
