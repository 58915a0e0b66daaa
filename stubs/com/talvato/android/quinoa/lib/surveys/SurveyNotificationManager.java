// Stand-in for the bundled location-data SDK's (an ad service) survey notifications: surveys come
// from its server, which is not here, so no refresh interval is ever stored.
package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaContext;

public class SurveyNotificationManager {
    public SurveyNotificationManager(QuinoaContext quinoaContext, SurveyValidator surveyValidator) {
    }

    public long getInterval(long defaultValue) {
        return defaultValue;
    }
}
