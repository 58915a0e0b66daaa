/*
 * Forwards each call with its context to the matching AppUtils helper and returns that result
 * unchanged, adding no state or checks.
 */
package com.elritec.wheresmyandroid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The names the Commander screens use for helpers that AppUtils holds.
 */
public class Utils {

    public static SharedPreferences getPrefs(Context context) {
        return AppUtils.getPrefs(context);
    }

    public static String[] getEmailSuggestions(Context context) {
        return AppUtils.getEmailAccounts(context);
    }
}
