// Stand-in for the bundled location-data SDK's (an ad service) config sections.
package com.talvato.android.quinoa.lib.configuration;

public enum GeneralConfigType {
    CONFIGURATION, EVENT_UPLOAD, HOME_DETERMINATION, ERROR_UPLOADING, HEARTBEAT, VISIT_ANNOTATION, NOTIFICATION
}
