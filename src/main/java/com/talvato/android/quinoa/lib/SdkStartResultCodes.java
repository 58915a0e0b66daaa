package com.talvato.android.quinoa.lib;

/**
 * Result codes for starting the SDK.
 */
public final class SdkStartResultCodes {
    /** The Quinoa SDK started successfully */
    public static final int RESULT_SUCCESS = 0;
    /** Unknown failure */
    public static final int RESULT_UNKNOWN_FAILURE = 1;
    /** The Android version is too old for the Quinoa SDK to work */
    public static final int RESULT_ANDROID_VERSION_TOO_OLD = 2;
    /** The user has opted out of the Quinoa SDK */
    public static final int RESULT_SDK_OPTED_OUT = 3;
    /** The Quinoa SDK has been deactivated remotely for the device */
    public static final int RESULT_DEACTIVATED_REMOTELY = 4;
    /** Google Play Services is not available on the device */
    public static final int RESULT_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = 5;
    /** Location permission has not been granted for the app yet */
    public static final int RESULT_LOCATION_PERMISSION_DENIED = 6;
    /** Write external storage permission has not been granted for the app yet */
    public static final int RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION_DENIED = 7;
    /** There was no user id provided to the Quinoa SDK */
    public static final int RESULT_NO_USER_ID = 8;
    /** The dates provided for the SDK run are incompatible */
    public static final int RESULT_INCOMPATIBLE_DATES = 9;
    /** The device runs Android P */
    public static final int RESULT_ANDROID_P = 10;
    /** The SDK is opted out by the user data */
    public static final int RESULT_USER_DATA_OPTOUT = 11;
    /** The SDK is stopped for a week because of a bad area */
    public static final int RESULT_BAD_AREA_STOP_ONE_WEEK = 12;
    /** The provided MoreInfoActivity class is invalid */
    public static final int RESULT_INVALID_MORE_INFO_ACTIVITY = 13;
    /** The provided custom launch activity class is invalid */
    public static final int RESULT_INVALID_CUSTOM_LAUNCH_ACTIVITY = 14;

    /**
     * Only static int codes live here, so construction is blocked. The values run 0 to 14, and 0
     * alone means success. Every other code names one reason the start did not go ahead. Callers
     * compare against these constants, so an existing value must never be renumbered or reused.
     */
    private SdkStartResultCodes() {
        // closed constructor
    }
}
