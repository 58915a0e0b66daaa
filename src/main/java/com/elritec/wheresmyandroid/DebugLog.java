/*
 * Routes the app's log calls through logAndPersist, which prefixes the message with a level
 * marker, adds any exception text, sends the result to logcat and, for error and wtf levels, to
 * the crash ErrorReporter. A call can also keep the line in a static in-memory buffer that every
 * caller shares. That buffer is copied into the "debug_log" shared preference once it holds more
 * than 15 lines. logMessage, logMessageWithException and logDebugMessage never buffer, and log
 * passes the caller's choice. The helpers that go through logWithPreference buffer only when the
 * "enable_debug" preference is set.
 */
package com.elritec.wheresmyandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import reporting.crash.client.ErrorReporter;

public class DebugLog {

    /**
     * Pending lines not yet written to preferences, each ending in a newline. flushDebugLog clears
     * it, and logAndPersist resets it to empty if it finds it null.
     */
    private static String debugLogBuffer = "";

    public static void logMessage(Context context, int type, String tag, String msg) {
        logAndPersist(context, type, tag, msg, null, false);
    }

    public static void logMessageWithException(Context context, int type, String tag,
                                                   String msg, Exception t) {
        logAndPersist(context, type, tag, msg, t, false);
    }

    /**
     * Level codes run from 0 to 5. Type 1 and any value outside the switch get no prefix, while
     * type 4 with "boom" becomes "{E} boom". addToDebugLog has effect only for types other than 0,
     * so verbose lines are never buffered.
     */
    public static void logAndPersist(Context context, int type, String tag,
                                          String msg, Exception t, boolean addToDebugLog) {
        // Types: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 wtf
        switch (type) {
            case 0:
                msg = "{V} " + msg;
                break;
            case 2:
                msg = "{I} " + msg;
                break;
            case 3:
                msg = "{W} " + msg;
                break;
            case 4:
                msg = "{E} " + msg;
                break;
            case 5:
                msg = "{WTF} " + msg;
                break;
        }

        // Get exception text if present
        if (t != null) {
            // Exception text goes after the prefix, so "{E} save failed: disk full" is what
            // logcat, the reporter and the buffer all receive.
            msg += ": " + getExceptionMessage(t);
        }

        // Add to Android log
        logToLogcat(type, tag, msg);
        // Report errors to the error reporter
        reportToErrorReporter(context, type, tag, msg, t);

        // Save to in memory debug log if enabled
        if (addToDebugLog && type != 0) {
            // Append to debug log
            if (debugLogBuffer == null) {
                debugLogBuffer = "";
            }
            // Each entry is stored as "tag: msg\n". A msg that itself holds newlines counts as
            // several lines toward the flush threshold.
            debugLogBuffer += tag + ": " + msg + "\n";
            int newlineCount = WheresMyAndroidUtils.countChar(debugLogBuffer, '\n');
            // Write to preferences once more than 15 lines are buffered
            if (newlineCount > 15 && context != null) {
                flushDebugLog(context);
            }
        }
    }

    public static void log(Context context, int type, String tag, String msg, Exception t, boolean addToDebugLog) {
        logAndPersist(context, type, tag, msg, t, addToDebugLog);
    }

    public static void logDebugMessage(Context context, String tag, String msg) {
        logAndPersist(context, 1, tag, msg, null, false);
    }

    /**
     * Maps the level to the matching android.util.Log call under one fixed tag, with the caller's
     * tag folded into the text. Unknown levels go out at debug level marked "Bad type". Nothing is
     * written unless isLoggingEnabled returns true.
     */
    public static void logToLogcat(int type, String tag, String msg) {
        // Skip when logging is disabled
        if (!isLoggingEnabled()) {
            return;
        }
        switch (type) {
            case 0:
                if (isLoggingEnabled()) {
                    Log.v("Where's My Droid", tag + ": " + msg);
                }
                break;
            case 1:
                Log.d("Where's My Droid", tag + ": " + msg);
                break;
            case 2:
                Log.i("Where's My Droid", tag + ": " + msg);
                break;
            case 3:
                Log.w("Where's My Droid", tag + ": " + msg);
                break;
            case 4:
                Log.e("Where's My Droid", tag + ": " + msg);
                break;
            case 5:
                Log.wtf("Where's My Droid", tag + ": " + msg);
                break;
            default:
                Log.d("Where's My Droid", "Bad type: " + tag + ": " + msg);
                break;
        }
    }

    /**
     * Only levels 4 (error) and 5 (wtf) are reported, and a null context skips reporting entirely.
     * The reporter is created from the context on first use. The text it gets already carries the
     * prefix and exception message, and the exception itself goes along when present.
     */
    private static void reportToErrorReporter(Context context, int type, String tag, String msg, Exception t) {
        if (context == null) {
            return;
        }
        ErrorReporter reporter;
        if (ErrorReporter.isInitialized()) {
            reporter = ErrorReporter.getInstance();
        }
        else {
            reporter = ErrorReporter.initialize(context);
        }
        switch (type) {
            case 4:
                if (t != null) {
                    reporter.reportErrorException(t, tag + ": " + msg);
                }
                else {
                    reporter.reportError(tag + ": " + msg);
                }
                break;
            case 5:
                if (t != null) {
                    reporter.reportWtfException(t, tag + ": " + msg);
                }
                else {
                    reporter.reportWtf(tag + ": " + msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Merges the buffer into the stored "debug_log" text and trims from the front to the newest
     * 1000 lines. With 995 lines stored and 16 buffered, the count is 1011 and the loop drops the
     * 11 oldest lines. commit writes synchronously, and only then is the buffer cleared.
     */
    public static void flushDebugLog(Context context) {
        // Write debug log
        SharedPreferences settings = AppUtils.getPrefs(context);
        String debugLog = settings.getString("debug_log", "");
        debugLog += debugLogBuffer;
        // Keep only the last 1000 lines
        int newlineCount = WheresMyAndroidUtils.countChar(debugLog, '\n');
        while (newlineCount > 1000) {
            // Cuts everything up to and including the first newline, which is the oldest line,
            // then recounts.
            debugLog = debugLog.substring(debugLog.indexOf("\n") + 1);
            newlineCount = WheresMyAndroidUtils.countChar(debugLog, '\n');
        }
        settings.edit().putString("debug_log", debugLog).commit();
        debugLogBuffer = "";
    }

    public static void logDebugPersisted(Context context, String tag, String msg) {
        logWithPreference(context, 1, tag, msg, null);
    }

    /**
     * With no context nothing is buffered or reported, which leaves only the logcat path.
     */
    public static void logDebugNoContext(String tag, String msg) {
        logDebugPersisted(null, tag, msg);
    }

    public static void logError(Context context, String tag, String msg, Exception t) {
        logWithPreference(context, 4, tag, msg, t);
    }

    /**
     * Prefers getMessage and falls back to toString. It returns an empty string if both are null.
     */
    public static String getExceptionMessage(Exception t) {
        String exceptionStr = "";
        if (t.getMessage() != null) {
            exceptionStr = t.getMessage();
        }
        else if (t.toString() != null) {
            exceptionStr = t.toString();
        }
        return exceptionStr;
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Whether the line is buffered follows the "enable_debug" preference, which defaults to false.
     * With a null context buffering stays off.
     */
    private static void logWithPreference(Context context, int type, String tag, String msg, Exception t) {
        boolean localLog = false;
        if (context != null) {
            SharedPreferences settings = AppUtils.getPrefs(context);
            localLog = settings.getBoolean("enable_debug", false);
        }
        logAndPersist(context, type, tag, msg, t, localLog);
    }

    public static void logWarning(Context context, String tag, String msg) {
        logWarningWithException(context, tag, msg, null);
    }

    public static void logWarningWithException(Context context, String tag, String msg, Exception t) {
        logWithPreference(context, 3, tag, msg, t);
    }
}
