// Stand-in for the bundled location-data SDK's (an ad service) sensor config: its values come
// from the SDK's server, which is not here, so it holds none.
package com.talvato.android.quinoa.lib.components;

public class SensorConfigSettings {
}
