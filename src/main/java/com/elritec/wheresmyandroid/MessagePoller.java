/*
 * Checks for a server-sent announcement on a background thread. When its version is newer than the
 * stored one, it shows the announcement as a notification that opens MainMenu. fetchMessages
 * starts a thread that fetches the status JSON and hands it to handleResponse. handleResponse
 * compares the "messageSystem" version with the "last_message_version" preference before
 * showMessagePopup builds the intent.
 */
package com.elritec.wheresmyandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elritec.wheresmyandroid.menus.MainMenu;
import com.talvato.android.quinoa.lib.R;

import org.json.JSONObject;

public class MessagePoller {

    /**
     * Each call starts its own thread, so the fetch and every later step run off the calling
     * thread.
     */
    public static void fetchMessages(final Context context) {
        (new Thread(new Runnable() {
            public void run() {
                JSONObject rep = AppUtils.fetchServerStatus(context, true);
                handleResponse(context, rep);
            }
        })).start();
    }

    private static void handleResponse(Context context, JSONObject rep) {
        DebugLog.logMessage(context, 1, "MessageSystem", "--handleResponse--");
        DebugLog.logMessage(context, 2, "MessageSystem", rep.toString());
        int status = rep.optInt("status", -1);
        SharedPreferences preferences = AppUtils.getPrefs(context);

        boolean enable = preferences.getBoolean("enable_message_system",
                FlagConstants.DEFAULT_MESSAGE_SYSTEM_ENABLED);
        if (status == 0 && enable) {
            JSONObject messageSystem = rep.optJSONObject("messageSystem");
            if (messageSystem == null) {
                messageSystem = new JSONObject();
            }
            // Both versions default to 0, so a missing version never counts as newer.
            int version = preferences.getInt("last_message_version", 0);
            int newVersion = messageSystem.optInt("version");
            // The version is saved before anything is shown, so each message is shown once. The
            // first version ever seen is only recorded: after a stored 0, a server value of 3
            // saves 3 silently, and a later 4 saves 4 and shows it.
            if (newVersion > version) {
                // Store new version
                preferences.edit().putInt("last_message_version", newVersion).apply();
                // Display message
                if (version > 0) {
                    String subject = messageSystem.optString("subject");
                    String content = messageSystem.optString("message");
                    String url = messageSystem.optString("url");
                    showMessagePopup(context, messageSystem.optBoolean("popup"), subject, content, url);
                }
            }
        }
    }

    private static void showMessagePopup(Context context, boolean showPopup, String subject, String content, String url) {
        Intent intent = new Intent(context, MainMenu.class);
        if (content.contains("http")) {
            url = content.substring(content.indexOf("http"));
            content = content.substring(0, content.indexOf("http"));
        }
        // Popup extras are added only when the server asks for a popup. Otherwise the intent just
        // opens MainMenu.
        if (showPopup) {
            intent.setAction("com.telmevio.main.ACTION_POPUP");
            if (subject != null && !subject.isEmpty()) {
                intent.putExtra("com.telmevio.main.POPUP_TITLE", subject);
            }
            intent.putExtra("com.telmevio.main.BUNDLE_POPUP_CONTENT", content);
            if (url != null && !url.isEmpty()) {
                intent.putExtra("com.telmevio.main.BUNDLE_POPUP_URL", url);
            }
        }
        // Falls back to the app name so the notification has a title. This happens after the popup
        // extras are set, so in that case the popup title stays unset.
        if (subject == null || subject.isEmpty()) {
            subject = context.getString(R.string.app_name);
        }
        AppUtils.showNotification(context, 152,
                subject, content, true, intent);
    }
}
