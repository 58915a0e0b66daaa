// Stand-in for the bundled location-data SDK's (an ad service) advertising-id check: there is no
// advertising-id service here, so the check only traces.
package com.talvato.android.quinoa.lib.users;

import com.talvato.android.quinoa.lib.Tracer;

public class AdvertisingInfoChecker {
    private final Tracer tracer = new Tracer("AdvertisingInfoChecker");

    public void checkAdInfo() {
        tracer.trace("No advertising id service; nothing to check");
    }
}
