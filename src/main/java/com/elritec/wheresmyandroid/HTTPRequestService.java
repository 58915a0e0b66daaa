/*
 * Sends signed HTTPS POST requests with retries, either as an IntentService driven by intent
 * extras or through static methods that block the caller or run on a new thread. Every attempt
 * goes through executeRequest, which adds version, time and SDK fields to the data, form-encodes
 * and signs it, and folds each failure into a result object with code 50, 51 or 52. The retry
 * loops double the wait after each failed attempt, turn mobile data on after I/O failures and
 * restore it at the end, then pass the final result to applyServerResponse to store email and
 * elite state. In service mode a UID extra enables two local broadcasts: a stop broadcast, which
 * sets canceled and disconnects activeConnection, and a result broadcast tagged with the same UID.
 */
package com.elritec.wheresmyandroid;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intents are handled one after another on the IntentService worker thread, while stopReceiver
 * runs on the main thread, so canceled and activeConnection are shared between the two threads
 * during a request.
 */
public class HTTPRequestService extends IntentService {
    /**
     * UID of the request being handled; 0 means none, which skips both the stop receiver and the
     * result broadcast, and stopReceiver ignores stops carrying any other value.
     */
    private long requestUid;
    /**
     * Extras of the current intent, later reused as the result broadcast's extras, so the
     * broadcast also carries every key the request came with.
     */
    private Bundle extras;
    private Context appContext;

    /**
     * While verbose is true, logWithError passes every message on; with it false only level 4 or
     * debug mode gets through.
     */
    private boolean verbose = true;
    /**
     * The enable_debug preference is read once, on the first log call, and cached for the life of
     * this instance.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;
    /**
     * Retry count for the service loop, which makes maxRetries + 1 attempts; onHandleIntent resets
     * it for each intent.
     */
    private int maxRetries = 11;
    /**
     * Connection of the attempt in flight, set by executeRequest once opened and cleared around
     * each attempt, so cancelRequest can disconnect it from another thread.
     */
    private HttpsURLConnection activeConnection;
    /**
     * Set by a stop broadcast; the retry loop checks it before each attempt and each second of
     * waiting.
     */
    private boolean canceled = false;

    public HTTPRequestService() {
        super("HTTPRequestService");
    }

    private void log(int level, String message) {
        logWithError(level, message, null);
    }

    private void logWithError(int level, String message, Exception exception) {
        if (!debugLoaded) {
            SharedPreferences preferences = AppUtils.getPrefs(this);
            debugEnabled = preferences.getBoolean("enable_debug", FlagConstants.flagResolved);
            debugLoaded = true;
        }

        if (!verbose && level != 4 && !debugEnabled) {
            return;
        }

        DebugLog.logAndPersist(this, level, "HTTPRequestService", message, exception, debugEnabled);
    }

    private void logEvent(String message) {
        log(1, message);
    }

    private void cancelRequest() {
        canceled = true;
        // Reading the field into a local once means a clear by the worker thread between the null
        // check and disconnect cannot cause a NullPointerException; disconnecting can end a
        // blocked read or write with an IOException, which executeRequest records as code 51.
        HttpsURLConnection cur = activeConnection;
        if (cur != null) {
            cur.disconnect();
        }
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose UID matches the current request and whose REQUEST_STOP extra
            // is true cancels it; a broadcast with no extras throws at getLong and lands in the
            // catch below.
            try {
                Bundle extras = intent.getExtras();

                if (requestUid != extras.getLong("com.telmevio.httpRequest.UID")) {
                    log(3, "not a message for us: " + requestUid);
                    return;
                }

                if (
                        extras.containsKey("com.telmevio.httpRequest.REQUEST_STOP")
                        && extras.getBoolean("com.telmevio.httpRequest.REQUEST_STOP")
                ) {
                    log(3, "Stop requested");
                    cancelRequest();
                }
            } catch (Exception e) {
                logWithError(4, "Unable to parse broadcast", e);
            }
        }
    };

    // Stores the email and elite state from a successful server response.
    private static void applyServerResponse(Context context, JSONObject result) {
        // Does nothing unless the result is present, not marked canceled, has success true and
        // carries server code 100, so failed or canceled requests never change stored state.
        if (result == null) {
            return;
        }

        if (result.optBoolean("canceled")) {
            return;
        }

        if (!result.optBoolean("success")) {
            return;
        }

        if (result.optInt("code") == 100) {
            SharedPreferences sp = AppUtils.getPrefs(context);
            String email = result.optString("email", null);
            // The email is decrypted before validation; only a value that isValidEmail accepts is
            // stored, and only when it differs from the stored one.
            email = WheresMyAndroidUtils.decryptAes(email, "YOUR_EMAIL_KEY");

            if (WheresMyAndroidUtils.isValidEmail(email)) {
                String stored_email = sp.getString("com-email", "");
                if (!stored_email.equals(email)) {
                    DebugLog.logAndPersist(context, 3, "HTTPRequestService", "Email is changing...", null, true);
                    // commit() writes synchronously on the calling thread, here the service worker
                    // or a background thread.
                    sp.edit().putString("com-email", email).commit();
                }
            }

            try {
                // executeRequest copies isElite as a string, which getBoolean accepts when it
                // reads true or false; a missing or other value throws and leaves the elite state
                // as it is.
                boolean isElite = result.getBoolean("isElite");
                boolean isUserCurrentlyClaimingElite = BillingUtil.isElite(context);

                // Only a disagreement between the server and the local state toggles elite, always
                // in the server's direction.
                if (isUserCurrentlyClaimingElite != isElite) {
                    DebugLog.logAndPersist(context, 3, "HTTPRequestService", "Elite state changing...", null, true);
                    if (isElite) {
                        BillingUtil.enableElite(context);
                    } else {
                        BillingUtil.disableElite(context);
                    }
                }
            } catch (org.json.JSONException ignore) {}

        }
    }

    /**
     * Result codes: 50 is a null URL, a URL that is not https or a bad argument, 51 is an I/O
     * failure or empty body, and 52 is a protocol/state error or unparsable JSON. On success, "success" is true and the code is
     * the server's, or 110 if it sent none. The caller's data object is modified.
     */
    private static JSONObject executeRequest(
            Context context,
            HttpsURLConnection connection,
            final URL url,
            JSONObject data
    ) throws JSONException {
        // A null data object is replaced; a non-null one gains the three fields below and keeps
        // them after return.
        if (data == null) {
            data = new JSONObject();
        }
        JSONObject res = new JSONObject();

        if (url == null) {
            res.put("code", 50);
            res.put("message", "Null url");

            return res;
        }

        // These keys overwrite any caller values of the same name, and time changes on each
        // attempt since the retry loops pass the same object back in.
        data.put("version", String.valueOf(WheresMyAndroidUtils.getVersionCode(context)));
        data.put("time", Long.toString(System.currentTimeMillis()));
        data.put("sdkBuild", Build.VERSION.SDK_INT);

        Uri.Builder builder = new Uri.Builder();
        // Each value goes through String.valueOf, so a nested object is sent as its JSON text, in
        // the order keys() yields them; for data {"id": 5} the body is id=5 plus the version, time
        // and sdkBuild pairs, joined by &.
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            final String key = it.next();
            builder.appendQueryParameter(key, String.valueOf(data.get(key)));
        }

        String urlParameters = builder.build().getEncodedQuery();
        // The signature covers the data after the added fields and travels in a request header,
        // not in the body.
        String sig = WheresMyAndroidUtils.signJson(data);

        StringBuilder responseText = new StringBuilder();
        try {
            // The outer try catches cast, argument and JSON parse failures; this inner one covers
            // connecting, sending and reading, and its finally block disconnects in every case.
            try {
                // try open connection
                connection = (HttpsURLConnection) url.openConnection();
                // Lets a stop broadcast disconnect the attempt in flight.
                if (context instanceof HTTPRequestService) {
                    ((HTTPRequestService) context).activeConnection = connection;
                }

                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Chunked streaming with 0 uses the default chunk size and sends the body without
                // a Content-Length header.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("signature", sig);

                // send data
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                if (urlParameters != null) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(urlParameters);
                    writer.flush();
                    writer.close();
                }
                out.close();

                // read response only on HTTP 200
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 leaves responseText empty, which the check below
                    // turns into code 51 with "No data in response.".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((inputLine = reader.readLine()) != null) {
                        responseText.append(inputLine);
                    }
                }
            } catch (ProtocolException | IllegalStateException e) {
                res.put("code", 52);
                res.put("message", e.getMessage());
            } catch (IOException e) {
                res.put("code", 51);
                res.put("message", e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // an error was already recorded
            if (res.optInt("code") > 0) {
                return res;
            }

            String responseString = responseText.toString();
            if (responseString.isEmpty()) {
                res.put("code", 51);
                res.put("message", "No data in response.");
                return res;
            } else {
                // A body that is not a JSON object throws JSONException, which the outer catch
                // turns into code 52.
                JSONObject response = new JSONObject(responseString);

                res.put("success", true);
                // The result code is the server's own: a body {"code":100,"email":"…"} gives code
                // 100 and {"message":"ok"} gives 110; success only means a parseable 200 reply
                // arrived.
                res.put("code", response.optInt("code", 110));

                if (response.has("message")) {
                    res.put("message", response.optString("message"));
                }
                if (response.has("data")) {
                    // data, email and isElite are copied with optString, so non-string values
                    // arrive as their text form.
                    res.put("data", response.optString("data"));
                }
                if (response.has("debugError")) {
                    res.put("debugError", response.optString("debugError"));
                }
                if (response.has("extras")) {
                    res.put("extras", response.optJSONObject("extras"));
                }
                if (response.has("email")) {
                    res.put("email", response.optString("email"));
                }
                if (response.has("isElite")) {
                    res.put("isElite", response.optString("isElite"));
                }
                return res;
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            // A URL that is not https fails the cast above and counts as a bad argument.
            res.put("code", 50);
            res.put("message", e.getMessage());

            return res;
        } catch (JSONException e) {
            res.put("code", 52);
            res.put("message", "Can't read response from server.");

            return res;
        }
    }

    /**
     * Blocking variant that runs and sleeps on the caller's thread. Each failed attempt but the
     * last doubles the delay before waiting, so the waits are 2, 4, 8 … seconds. With maxRetries
     * 11 that is up to 12 attempts and 2+4+…+2048 = 4094 s of waiting.
     */
    public static JSONObject requestWithRetries(Context context, URL url, JSONObject jsonObject, int maxRetries) {
        // The data state is taken before any attempt so it can be restored afterwards; any value
        // other than WIFI_STATE_DISABLED counts as enabled.
        boolean mobileDataWasEnabled = WheresMyAndroidUtils.getMobileDataState(context) != WifiManager.WIFI_STATE_DISABLED;
        boolean mobileDataStateChanged = false;
        int multiplier = 1;
        // Starts empty so that if the first attempt throws, the result has no success flag and
        // code 0, which the switch treats as a plain retry.
        JSONObject result = new JSONObject();

        for (int i = 0; i <= maxRetries; i++) {
            try {
                // The same jsonObject goes into every attempt, so executeRequest refreshes its
                // time field and recomputes the signature each time.
                result = executeRequest(context, null, url, jsonObject);
                DebugLog.logMessage(context, 2, "HTTPRequestService", "Request response: " + result.toString());
            }
            catch (JSONException ignore) {
                DebugLog.logAndPersist(context, 3, "HTTPRequestService", "Failed in the request somewhere", ignore, false);
            }
            // Breaking here skips the wait; success is decided by executeRequest, not by the
            // server's code.
            if (result.optBoolean("success")) {
                DebugLog.logAndPersist(context, 1, "HTTPRequestService", "success", null, false);
                break;
            }

            // Code 52 and any other code fall to the default and are simply retried after the
            // wait.
            switch (result.optInt("code")) {
                case 50:
                    // Setting i to maxRetries makes this the last pass, with no backoff sleep.
                    i = maxRetries;
                    break;
                case 51:
                    // io error
                    String message = result.optString("message");
                    if (message.contains("Unable to resolve host")
                            || message.contains("refused")) {
                    }
                    // Every code-51 result, whatever its message, switches mobile data on and
                    // flags it for restoring after the loop.
                    WheresMyAndroidUtils.setMobileDataEnabled(context, true);
                    mobileDataStateChanged = true;
                    break;
                default:
                    break;
            }
            // The final pass skips the wait, so the loop ends right after its last attempt; with
            // maxRetries 0 there is one attempt and no wait.
            if (i < maxRetries) {
                multiplier *= 2;
                try {
                    DebugLog.logAndPersist(context, 1, "HTTPRequestService", "try again in " + multiplier + " seconds", null, false);
                    for (int second = 0; second < multiplier; second++) {
                        // An interrupt ends the rest of this wait through the catch below, and the
                        // loop goes on to the next attempt.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignored) {}
            }
        }

        // Called even after failures; applyServerResponse ignores results without success and code
        // 100.
        applyServerResponse(context, result);

        // if we messed with mobile data, reset to previous value
        if (mobileDataStateChanged) {
            // Restores the state recorded before the first attempt.
            WheresMyAndroidUtils.setMobileDataEnabled(context, mobileDataWasEnabled);
        }

        return result;
    }

    /**
     * Service version of requestWithRetries: it uses the maxRetries field, stops early once
     * canceled is set, logs through this service's logger and marks a canceled result.
     */
    private JSONObject requestWithRetriesAsService(URL url, JSONObject data) {
        boolean mobileDataWasEnabled = WheresMyAndroidUtils.getMobileDataState(appContext) != WifiManager.WIFI_STATE_DISABLED;
        boolean mobileDataStateChanged = false;
        int multiplier = 1;
        JSONObject result = new JSONObject();

        // canceled is checked before each attempt, so a stop during an attempt ends the loop once
        // that attempt returns.
        for (int i = 0; i <= maxRetries && !canceled; i++) {
            // Cleared before the attempt so a stop arriving before the new connection opens only
            // sets the flag, and after it so a later stop cannot disconnect a finished connection.
            activeConnection = null;
            try {
                result = executeRequest(appContext, null, url, data);
            }
            catch (JSONException e) {
                logWithError(3, "Failed in the request somewhere", e);
            }
            activeConnection = null;
            if (result.optBoolean("success")) {
                logEvent("success");
                break;
            }

            switch (result.optInt("code")) {
                case 50:
                    // As in the static loop, code 50 makes this the last pass, and i < maxRetries
                    // then fails so no wait follows.
                    i = maxRetries;
                    break;
                case 51:
                    // io error
                    String message = result.optString("message");
                    if (message.contains("Unable to resolve host")
                            || message.contains("refused")) {
                    }
                    WheresMyAndroidUtils.setMobileDataEnabled(appContext, true);
                    mobileDataStateChanged = true;
                    break;
                default:
                    break;
            }
            try {
                if (i < maxRetries) {
                    multiplier *= 2;
                    logEvent("try again in " + multiplier + " seconds");
                    // Once canceled, the remaining seconds pass without sleeping, so a stop cuts a
                    // wait of up to 2048 s down to at most the second already in progress.
                    for (int second = 0; second < multiplier; second++) {
                        if (!canceled) {
                            Thread.sleep(1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is logged at level 4 and ends only this wait.
                logWithError(4, "Sleep", e);
            }
        }

        // A canceled result is marked even if its last attempt succeeded, so applyServerResponse
        // then ignores it and broadcast receivers can tell it was stopped.
        if (canceled) {
            try {
                result.put("canceled", true);
            }
            catch (JSONException ignore) {}
        }

        applyServerResponse(appContext, result);

        // if we messed with mobile data, reset to previous value
        if (mobileDataStateChanged) {
            WheresMyAndroidUtils.setMobileDataEnabled(
                appContext,
                mobileDataWasEnabled
            );
        }

        return result;
    }

    /**
     * Runs the blocking static variant on a new thread and discards the result, so only its side
     * effects remain: stored email, elite state and the mobile data toggle.
     */
    public static void requestInBackground(
            final Context context,
            final URL url,
            final JSONObject jsonObject,
            final int retries
    )
    {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPRequestService.requestWithRetries(context, url, jsonObject, retries);
            }
        });
        task.start();
    }

    public static URL parseUrl(String url) {
        // Returns null for a null or malformed string; executeRequest turns a null URL into code
        // 50, which ends a retry loop after one attempt without any network use.
        if (url == null) {
            return null;
        }

        URL urlObj = null;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
        }

        return urlObj;
    }

    public static URL toUrl(String url) {
        return parseUrl(url);
    }

    public static JSONObject sendJsonRequest(Context context, URL url, JSONObject jsonObject, int maxRetries) {
        // Blocks the calling thread for every attempt and wait, up to 4094 s of waiting with 11
        // retries.
        return requestWithRetries(context, url, jsonObject, maxRetries);
    }

    private void sendResultBroadcast(JSONObject result) {
        logEvent("sendBroadcast()");
        // Level 0 logs the full result text.
        log(0, result.toString());

        // We only support broadcasts if we have a request ID
        if (requestUid != 0) {
            Intent broadcast = new Intent("com.telmevio.wheresmydroid.httpRequest.RESPONSE_BROADCAST");
            if (extras == null) {
                extras = new Bundle();
            }
            // The UID and the result, as JSON text, are added to the request's own extras, so
            // receivers also get whatever keys the request carried, such as its URL and data.
            extras.putLong("com.telmevio.httpRequest.UID", requestUid);
            extras.putString("com.telmevio.httpRequest.RESPONSE", result.toString());

            broadcast.putExtras(extras);

            // Local broadcasts stay inside this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        logEvent("--onDestroy--");
        try {
            // Unregistering is tried again when the last request had a UID, and any exception from
            // it is logged, not thrown.
            if (requestUid != 0) {
                LocalBroadcastManager.getInstance(HTTPRequestService.this).unregisterReceiver(stopReceiver);
            }
        }
        catch (Exception e) {
            logWithError(3, "Unable to un-reg broadcast", e);
        }
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread for one intent at a time: read extras, go
        // foreground if asked, reset per-request state, run the retry loop, then broadcast the
        // result.
        logEvent("--HTTPRequestService Start--");
        appContext = this;

        // fetch extras
        extras = new Bundle();
        // A null intent or one without extras leaves an empty bundle, so the URL is null and the
        // request ends with code 50 after one attempt.
        if (intent != null) {
            extras = intent.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
        }

        boolean foreground = false;
        if (extras.containsKey("com.telmevio.httpRequest.FOREGROUND")) {
            foreground = extras.getBoolean("com.telmevio.httpRequest.FOREGROUND");
        }

        // Foreground mode applies only on Android 8.0 (API 26) and later, and only when the
        // FOREGROUND extra is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foreground) {
            Notification notification = WheresMyAndroidUtils.buildNotification(appContext);

            startForeground(WheresMyAndroidUtils.toInt(getString(R.string.forground_noti_id), 0), notification);
        }

        // Without a UID, requestUid is 0, not the previous intent's: no stop receiver and no result
        // broadcast.
        requestUid = 0;
        if (extras.containsKey("com.telmevio.httpRequest.UID")) {
            requestUid = extras.getLong("com.telmevio.httpRequest.UID");
        }

        // Without a RETRY extra, the default count, not the previous intent's.
        maxRetries = 11;
        if (extras.containsKey("com.telmevio.httpRequest.RETRY")) {
            // A RETRY of 0 means a single attempt with no wait.
            maxRetries = extras.getInt("com.telmevio.httpRequest.RETRY");
        }

        String urlStr = extras.getString("com.telmevio.httpRequest.URL");
        URL url = parseUrl(urlStr);

        String requestDataStr = extras.getString("com.telmevio.httpRequest.REQUEST_DATA");
        JSONObject requestData = null;

        log(2, "UID: " + String.valueOf(requestUid));

        // Missing data stays null and unparsable data becomes an empty object; either way only the
        // version, time and sdkBuild fields are sent.
        if (requestDataStr != null) {
            try {
                requestData = new JSONObject(requestDataStr);
            }
            catch (JSONException e) {
                requestData = new JSONObject();
            }
        }

        // A stop of an earlier intent's request does not carry over to this one.
        canceled = false;
        if (requestUid != 0) {
            // Registered before the request starts so a stop sent during any attempt or wait
            // reaches stopReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                    new IntentFilter("com.telmevio.wheresmydroid.httpRequest.REQUEST_BROADCAST"));
        }

        JSONObject result = requestWithRetriesAsService(url, requestData);
        // Unregistered per request, since the next intent may come without a UID.
        if (requestUid != 0) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        }
        // The result is broadcast even when canceled or failed; its canceled, success and code
        // fields tell the outcome.
        sendResultBroadcast(result);
    }
}
