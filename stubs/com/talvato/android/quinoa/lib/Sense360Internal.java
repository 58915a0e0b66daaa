// Stand-in for the bundled location-data SDK's (an ad service) init: its singletons need no setup
// here, so this only traces.
package com.talvato.android.quinoa.lib;

import android.content.Context;

public final class Sense360Internal {
    private static final Tracer TRACER = new Tracer("Sense360Internal");

    private Sense360Internal() {
    }

    public static void init(Context context) {
        TRACER.trace("init " + context.getPackageName());
    }
}
