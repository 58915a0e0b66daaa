// Stand-in for the bundled location-data SDK's (an ad service) clock helper.
package com.talvato.android.quinoa.lib.helpers;

public class TimeHelper {
}
