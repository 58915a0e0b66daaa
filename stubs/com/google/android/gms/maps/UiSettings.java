// Stand-in for Google Play services' UiSettings (play-services-maps): the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
