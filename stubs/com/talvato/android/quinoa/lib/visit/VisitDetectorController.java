// Stand-in for the bundled location-data SDK's (an ad service) visit detector: no detection engine
// here, so starting it only traces.
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

public class VisitDetectorController {
    private final Tracer tracer = new Tracer("VisitDetectorController");

    public void startVisitDetector(SensorConfigSettings sensorConfigSettings) {
        tracer.trace("Visit detector start requested");
    }
}
