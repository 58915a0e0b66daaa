// Stand-in for the bundled location-data SDK's (an ad service) survey notification.
package com.talvato.android.quinoa.lib.surveys;

public class SurveyNotification {
    private final Long interval;

    public SurveyNotification(Long interval) {
        this.interval = interval;
    }

    /** Seconds, or null. */
    public Long getInterval() {
        return interval;
    }
}
