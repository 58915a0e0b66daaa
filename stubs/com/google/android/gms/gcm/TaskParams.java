// Stand-in for Google Play services' TaskParams (play-services-gcm, not served).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag, Bundle extras) {
        // The extras are dropped; the real class keeps them for getExtras.
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
