/*
 * A background service, started by an Intent, that sends the stored user, auth and device id to
 * the server as a "getEliteStatus" request. Only an answer with success, code 100 and an
 * eliteExpireTime in its extras is stored here; any other answer leaves the stored expiry as it
 * was.
 */
package com.elritec.wheresmyandroid.billing;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.HTTPRequestService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the account's Elite status. The request itself brings the local Elite state
 * in line with the answer; the expiry time the server sends is stored.
 */
public class RequestEliteStatus extends IntentService {

    public RequestEliteStatus() {
        super("RequestEliteStatus");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so the blocking request
     * does not hold up the main thread; the intent's contents are not read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = AppUtils.getPrefs(this);
        JSONObject request = new JSONObject();
        try {
            request.put("action", "getEliteStatus");
            request.put("userId", prefs.getString("com-username", ""));
            request.put("auth", prefs.getString("com-auth", ""));
            request.put("deviceId", prefs.getString("com-device-id", ""));
        } catch (JSONException e) {
            DebugLog.logError(this, "RequestEliteStatus", "Unable to create request.", e);
            return;
        }
        JSONObject result = HTTPRequestService.requestWithRetries(this,
                HTTPRequestService.parseUrl(AppUtils.SERVER_URL), request, 3);
        JSONObject extras = result.optJSONObject("extras");
        if (result.optBoolean("success") && result.optInt("code") == 100 && extras != null
                && extras.has("eliteExpireTime")) {
            prefs.edit().putLong("eliteExpireTime", extras.optLong("eliteExpireTime")).apply();
        }
    }
}
