// Stand-in for the bundled location-data SDK's (an ad service) config status.
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

public class ConfigSettingsStatusResult {
    private final SensorConfigSettings sensorConfigSettings;

    public ConfigSettingsStatusResult(SensorConfigSettings sensorConfigSettings) {
        this.sensorConfigSettings = sensorConfigSettings;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return sensorConfigSettings;
    }
}
