// Stand-in for Google Play services' MarkerOptions (play-services-maps).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    String title;
    LatLng position;
    boolean draggable;
    BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
