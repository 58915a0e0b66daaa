// Stand-in for the bundled location-data SDK's (an ad service) survey validator.
package com.talvato.android.quinoa.lib.surveys;

public class SurveyValidator {
}
