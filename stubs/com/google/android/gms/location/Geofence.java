// Stand-in for Google Play services' Geofence (play-services-location): a circular region with
// its id, expiry and the transitions that should be reported.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.SystemClock;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds with no checks, unlike the real builder, which throws when the request id,
         * circular region, transition types or expiration duration was never set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /** Elapsed-realtime of expiry, or NEVER_EXPIRE. */
    private final long expirationTime;
    private final int transitionTypes;
    /** Set by GeofencingApi when the fence is registered. */
    PendingIntent pendingIntent;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationTime = b.expirationDuration < 0 ? NEVER_EXPIRE
                : SystemClock.elapsedRealtime() + b.expirationDuration;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }
}
