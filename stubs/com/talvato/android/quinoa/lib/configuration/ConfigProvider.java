// Stand-in for the bundled location-data SDK's (an ad service) remote config: no config is ever
// downloaded (its server is not here), so every lookup answers the caller's default.
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

public class ConfigProvider {
    public static final ConfigProvider INSTANCE = new ConfigProvider();

    private ConfigProvider() {
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return null;
    }

    public <T> T getGeneralConfigValue(GeneralConfigType type, String key, T defaultValue) {
        return defaultValue;
    }

    public <T> T getGeneralConfigValue(SensorConfigSettings settings, GeneralConfigType type, String key, T defaultValue) {
        return defaultValue;
    }
}
