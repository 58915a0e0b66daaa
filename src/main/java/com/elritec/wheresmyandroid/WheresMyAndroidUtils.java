/*
 * Static helpers used across the app: parsing and formatting, build and permission checks, radio,
 * phone and battery reads, and the crypto used for backend traffic. encryptAes and decryptAes
 * derive the same AES key from a key text, so data only reads back with the text it was written
 * with, while signJson keys its HMAC with the fixed SIGNATURE_KEY. Many helpers read or write the
 * preferences AppUtils returns, and LocationUtils keeps pending passive fixes there as one JSON
 * array string under "passiveLocationHistory". The only state held in memory is the typeface cache
 * in FontLoader, which all callers share.
 */
package com.elritec.wheresmyandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elritec.wheresmyandroid.sideload.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, build, permission and text helpers, and the request signature and field encryption
 * shared with the backend.
 */
public class WheresMyAndroidUtils {

    /**
     * HMAC key for signJson, taken as UTF-8 bytes; changing it changes every signature signJson
     * produces.
     */
    private static final String SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER";

    /**
     * Counts exact char matches, so case matters, and an empty text gives 0. Example:
     * countChar("a.b.c", '.') is 2.
     */
    public static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Any text parseInt rejects gives def instead of an exception, including null, blanks and
     * values beyond int range such as "3000000000".
     */
    public static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same as toInt but in long range, so "3000000000" parses while "9223372036854775808" falls
     * back to def.
     */
    public static long toLong(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Null is refused first because the matcher would throw on it; the whole text must match the
     * platform pattern, so surrounding spaces fail.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * time is milliseconds since the epoch; the short style and the device's default locale and
     * time zone decide the text.
     */
    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    /**
     * style is a DateFormat style constant such as SHORT or LONG; locale and time zone are the
     * device defaults.
     */
    public static String formatDate(long time, int style) {
        return DateFormat.getDateInstance(style).format(new Date(time));
    }

    /**
     * The AES key is the SHA-256 of the key text. The result is Base64 of a random 16-byte IV
     * followed by the AES/CBC/PKCS5 cipher text.
     */
    public static String encryptAes(String plain, String key) {
        // Null passes through unchanged; key must not be null, because aesKey calls getBytes on
        // it.
        if (plain == null) {
            return null;
        }
        try {
            // A fresh random IV per call makes the same plain text encrypt differently each time;
            // it is sent in the clear as the first 16 bytes, where decryptAes reads it back.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: 5 UTF-8 bytes pad to one 16-byte block, so out is 16 + 16 = 32 bytes and
            // the Base64 text is 44 chars.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the text on one line, so it fits in a JSON field or a preference
            // without newlines.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A provider failure returns null, which callers cannot tell apart from a null input.
            return null;
        }
    }

    /**
     * Reverses encryptAes. Returns null for null or undecryptable data.
     */
    public static String decryptAes(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which is caught below
            // and gives null.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; data shorter than that makes IvParameterSpec throw
            // IllegalArgumentException, so it also ends in null.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
            // Everything after the IV is cipher text; padding errors from a wrong key text are
            // GeneralSecurityExceptions and give null, and the plain bytes are read as UTF-8 as
            // encryptAes wrote them.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same result as decryptAes under another name.
     */
    public static String decrypt(String data, String key) {
        return decryptAes(data, key);
    }

    /**
     * SHA-256 always yields 32 bytes, so a key text of any length becomes a 256-bit AES key, and
     * equal texts give equal keys.
     */
    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * HMAC-SHA256 in lower-case hex over the fields sorted by name, each written name=value and
     * joined with "&", with the values as the request sends them.
     */
    public static String signJson(JSONObject data) {
        // JSONObject key order is not defined, so the names are collected and sorted to make the
        // signed text repeatable.
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        // Natural String order, so upper-case names sort before lower-case ones.
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Example: {"b":2,"a":"x"} gives "a=x&b=2"; a JSON null is written "null", and a
            // nested object or array as its JSON text.
            text.append(key).append('=').append(String.valueOf(data.opt(key)));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x writes a byte as two unsigned hex digits even when it is negative, so the
                // 32-byte MAC becomes exactly 64 chars.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // An empty signature instead of an exception when HmacSHA256 cannot be set up.
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * versionCode is the int field, deprecated from API 28 in favour of getLongVersionCode; 0
     * means the own package could not be looked up.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Same value as getVersionCode.
     */
    public static int getAppVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * An empty text rather than an exception when the own package cannot be found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The sideload build is the one whose resources live in the ".sideload" package.
     */
    public static boolean isSideloadBuild() {
        // Uses the name of the R class this code is compiled against, so the answer is fixed for a
        // build and needs no context.
        return R.class.getName().endsWith(".sideload.R");
    }

    public static boolean isPlayBuild() {
        return !isSideloadBuild();
    }

    /**
     * ContextCompat covers the API-level difference: before Android 6 a permission listed in the
     * manifest reports as granted.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the input order; an empty result means everything is granted, and an empty input also
     * gives an empty array.
     */
    public static String[] filterUngrantedPermissions(Context context, String[] permissions) {
        List<String> ungranted = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[0]);
    }

    /**
     * True when fine location, and from Android 10 background location, are granted. Otherwise,
     * on request, asks for what is missing. After Android 10 background location must be asked
     * for on its own once fine location is granted, so only fine and coarse are asked for here.
     */
    public static boolean checkLocationPermissions(Activity activity, boolean request, int requestCode) {
        List<String> needed = new ArrayList<String>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Example: on Android 10 with fine and coarse granted but background denied, missing holds
        // only background, and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            needed.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        String[] missing = filterUngrantedPermissions(activity, needed.toArray(new String[0]));
        if (missing.length == 0) {
            return true;
        }
        if (request) {
            // Above Android 10, background location cannot be asked for together with the other
            // two, so the request becomes fine and coarse even when only background was missing;
            // on Android 10 itself the missing list, background included, is asked for as it
            // stands.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                missing = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            }
            // The user's answer arrives later in the activity's onRequestPermissionsResult with
            // requestCode; this call still returns false.
            ActivityCompat.requestPermissions(activity, missing, requestCode);
        }
        return false;
    }

    /**
     * Asks the user, by notification, for background location when it is missing.
     */
    public static void showBackgroundLocationPrompt(Context context) {
        // Below Android 10 there is no separate background permission, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AppUtils.notifyUser(context, context.getString(R.string.background_location_prompt));
        }
    }

    /**
     * The notification a service shows while it runs in the foreground.
     */
    public static Notification buildNotification(Context context) {
        return AppUtils.buildNotification(context, null,
                context.getString(R.string.foreground_notification_text), true, false, null);
    }

    public static void setComponentEnabledForClass(Context context, Class<?> cls, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running through the change; once set, this state
        // overrides the component's manifest default.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static int getWifiState(Context context) {
        // The result is one of WifiManager's WIFI_STATE_* codes; the application context keeps the
        // system service from being tied to a short-lived context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getWifiState();
    }

    /**
     * From Android 10 apps may not switch Wi-Fi themselves, so the user gets the system panel.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // setWifiEnabled returns false when the platform refuses; only then, and only from Android
        // 10, is the panel opened, so an older device that refuses gets no fallback.
        if (!wifi.setWifiEnabled(enabled) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // NEW_TASK is needed because the context may be a service rather than an activity.
            context.startActivity(new Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * In the codes of WifiManager.getWifiState: 3 enabled, 1 disabled.
     */
    public static int getMobileDataState(Context context) {
        // Reads the global "mobile_data" setting, where a missing value counts as 0. Example: a
        // stored 1 yields WIFI_STATE_ENABLED, and 0 or no value yields WIFI_STATE_DISABLED.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1
                ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
    }

    /**
     * Only a privileged app may switch mobile data; for any other the refusal is only logged.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {
        try {
            // TelephonyManager.setDataEnabled is only called from Android 8, so older devices are
            // left unchanged and nothing is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
            }
        } catch (SecurityException e) {
            DebugLog.logWarning(context, "WheresMyAndroidUtils", "Mobile data may not be switched.");
        }
    }

    /**
     * The SIM's line number, or null when it is unknown or may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            // An empty number is folded into null so that callers check only one case.
            return number == null || number.isEmpty() ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 0 to 100, or -1 when the battery state is unknown.
     */
    public static int getBatteryLevelPercent(Context context) {
        // With a null receiver, registerReceiver registers nothing and only returns the last
        // sticky battery broadcast, so there is nothing to unregister.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 with scale 50 gives 4500 / 50 = 90, truncated by integer division; a
        // missing extra or a zero scale gives -1 rather than a division by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * Where the low battery flare goes, or null when no address is set.
     */
    public static String getLowBatteryAlertEmail(Context context) {
        // An empty stored address is treated the same as no address.
        String email = AppUtils.getPrefs(context).getString("low_batt_alert_email", null);
        return email == null || email.isEmpty() ? null : email;
    }

    /**
     * Tells the backend whether the user accepted location sharing, with the policy version
     * stored at setup when none is given.
     */
    public static void sendPolicyAcceptance(Context context, Integer policyVersion, Boolean accepted) {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        JSONObject request = new JSONObject();
        try {
            request.put("action", "policyAcceptance");
            request.put("userId", prefs.getString("com-username", ""));
            request.put("deviceId", prefs.getString("com-device-id", ""));
            // Example: with a null policyVersion and 2 stored under "policyAcceptedVersion", 2 is
            // sent; with nothing stored, 0 is sent.
            request.put("policyVersion", policyVersion != null ? policyVersion : prefs.getInt("policyAcceptedVersion", 0));
            // Sent as text, so a null accepted goes out as "null".
            request.put("locationSharingAccepted", String.valueOf(accepted));
        } catch (JSONException e) {
            DebugLog.logError(context, "WheresMyAndroidUtils", "Unable to create request.", e);
            return;
        }
        // Nothing here waits for the answer or reads it.
        HTTPRequestService.requestInBackground(context, HTTPRequestService.parseUrl(AppUtils.SERVER_URL), request, 3);
    }

    public static class LocationUtils {

        /**
         * 120000 ms, the window inside which getBetterLocation compares accuracy instead of age.
         */
        private static final int TWO_MINUTES = 1000 * 60 * 2;

        /**
         * Passive location: fused updates into GpsPassiveReceiver and the upload job. Both return
         * at once while passiveEnable is off.
         */
        public static void startPassiveLocationUpdates(Context context) {
            com.elritec.wheresmyandroid.features.GpsPassiveReceiver.startLocationUpdates(context);
            com.elritec.wheresmyandroid.features.GpsPassiveUpdater.scheduleJob(context);
        }

        /**
         * A fix more than two minutes newer wins; one more than two minutes older loses; otherwise
         * the more accurate one wins, and the newer one on a tie.
         */
        public static Location getBetterLocation(Location candidate, Location current) {
            // When one side is null the other wins; when both are null the result is null.
            if (current == null) {
                return candidate;
            }
            if (candidate == null) {
                return current;
            }
            // Example: a candidate taken 3 minutes after current gives 180000 > 120000 and wins
            // whatever its accuracy.
            long timeDelta = candidate.getTime() - current.getTime();
            if (timeDelta > TWO_MINUTES) {
                return candidate;
            }
            if (timeDelta < -TWO_MINUTES) {
                return current;
            }
            // getAccuracy is a radius in metres, so smaller is better. Example: 10 m against 25 m
            // gives -15 and the candidate wins; with equal accuracy the later fix wins, and with
            // equal time and accuracy current is kept.
            float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
            if (accuracyDelta < 0 || (accuracyDelta == 0 && timeDelta > 0)) {
                return candidate;
            }
            return current;
        }

        /**
         * Only an app allowed to write secure settings may switch GPS; for any other the refusal is
         * only logged.
         */
        @SuppressWarnings("deprecation")
        public static void setGpsEnabled(Context context, boolean enabled) {
            try {
                Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                        LocationManager.GPS_PROVIDER, enabled);
            } catch (SecurityException e) {
                DebugLog.logWarning(context, "LocationUtils", "GPS may not be switched.");
            }
        }

        /**
         * Stored fixes waiting for upload, oldest first, each as the JSON of its record.
         */
        public static JSONArray loadLocationHistory(Context context) {
            try {
                // A missing key reads as "[]"; stored text that is not a JSON array gives an empty
                // array, which the next append then writes over.
                return new JSONArray(AppUtils.getPrefs(context).getString("passiveLocationHistory", "[]"));
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        public static void clearLocationHistory(Context context) {
            AppUtils.getPrefs(context).edit().remove("passiveLocationHistory").apply();
        }

        /**
         * A record's toString() is its JSON. Returns the number of stored fixes.
         */
        public static int appendLocationHistory(Context context, Object record) {
            // Read, add, write back: the whole array is rewritten on every append, so the cost
            // grows with the number of stored fixes.
            JSONArray history = loadLocationHistory(context);
            try {
                // A record whose text is not a JSON object is logged and left out, but the array
                // is still written back and its unchanged length returned.
                history.put(new JSONObject(record.toString()));
            } catch (JSONException e) {
                DebugLog.logError(context, "LocationUtils", "Bad location record.", e);
            }
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a load right after this sees the new fix.
            AppUtils.getPrefs(context).edit().putString("passiveLocationHistory", history.toString()).apply();
            return history.length();
        }

        /**
         * Metres between two records, read from their JSON "latitude" and "longitude".
         */
        public static float distanceBetween(Object first, Object second) {
            // results[0] receives the distance in metres; an array of length 1 asks for the
            // distance alone and no bearings.
            float[] results = new float[1];
            try {
                JSONObject a = new JSONObject(first.toString());
                JSONObject b = new JSONObject(second.toString());
                Location.distanceBetween(a.getDouble("latitude"), a.getDouble("longitude"),
                        b.getDouble("latitude"), b.getDouble("longitude"), results);
            } catch (JSONException e) {
                // Float.MAX_VALUE for a record without readable coordinates, so a "closer than"
                // test treats it as far away.
                return Float.MAX_VALUE;
            }
            return results[0];
        }
    }

    public static class GeoUtils {

        /**
         * Each pair is a full state name and its postal code joined by ':', with pairs separated
         * by ','.
         */
        private static final String US_STATES = "Alabama:AL,Alaska:AK,Arizona:AZ,Arkansas:AR,California:CA,"
                + "Colorado:CO,Connecticut:CT,Delaware:DE,District of Columbia:DC,Florida:FL,Georgia:GA,"
                + "Hawaii:HI,Idaho:ID,Illinois:IL,Indiana:IN,Iowa:IA,Kansas:KS,Kentucky:KY,Louisiana:LA,"
                + "Maine:ME,Maryland:MD,Massachusetts:MA,Michigan:MI,Minnesota:MN,Mississippi:MS,"
                + "Missouri:MO,Montana:MT,Nebraska:NE,Nevada:NV,New Hampshire:NH,New Jersey:NJ,"
                + "New Mexico:NM,New York:NY,North Carolina:NC,North Dakota:ND,Ohio:OH,Oklahoma:OK,"
                + "Oregon:OR,Pennsylvania:PA,Rhode Island:RI,South Carolina:SC,South Dakota:SD,"
                + "Tennessee:TN,Texas:TX,Utah:UT,Vermont:VT,Virginia:VA,Washington:WA,"
                + "West Virginia:WV,Wisconsin:WI,Wyoming:WY";

        /**
         * The place at a point as {"country": ISO code, "state": region}, a US state given by its
         * two-letter code. Null when nothing is found.
         */
        @SuppressWarnings("deprecation")
        public static JSONObject reverseGeocodeToJson(Context context, double latitude, double longitude) {
            try {
                // Locale.US asks for English place names so the region can be compared with the
                // names in the table; only the first address is used.
                List<Address> addresses = new Geocoder(context, Locale.US).getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                Address address = addresses.get(0);
                String state = address.getAdminArea();
                if ("US".equals(address.getCountryCode()) && state != null) {
                    for (String pair : US_STATES.split(",")) {
                        // The code is the text after "name:". Example: "New York" matches "New
                        // York:NY" and becomes "NY"; an unmatched name or any non-US region stays
                        // as given.
                        if (pair.startsWith(state + ":")) {
                            state = pair.substring(state.length() + 1);
                            break;
                        }
                    }
                }
                JSONObject result = new JSONObject();
                // put with a null value leaves the key out, so a missing country or region gives
                // an object without that field.
                result.put("country", address.getCountryCode());
                result.put("state", state);
                return result;
            } catch (Exception e) {
                DebugLog.logWarning(context, "GeoUtils", "Reverse geocoding failed.");
                return null;
            }
        }
    }

    /**
     * Each asset font is loaded once and kept.
     */
    public static class FontLoader {

        /**
         * Keyed by asset name and never cleared, so each Typeface is kept for the life of the
         * process.
         */
        private static final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

        /**
         * Synchronized so that two threads cannot both load and store the same font; the context
         * is used only on the first load of a name.
         */
        public static synchronized Typeface loadTypeface(Context context, String assetName) {
            Typeface typeface = fonts.get(assetName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
                fonts.put(assetName, typeface);
            }
            return typeface;
        }
    }
}
