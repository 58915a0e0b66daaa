package com.elritec.wheresmyandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elritec.wheresmyandroid.features.GetDeviceInfo;
import com.elritec.wheresmyandroid.features.GpsLocation2;
import com.elritec.wheresmyandroid.features.LockManager;
import com.elritec.wheresmyandroid.features.RingService;
import com.elritec.wheresmyandroid.features.WipeService;
import com.telmevio.commander.CommanderUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Runs the commands that the Commander console pushes. The push data holds the command under
 * "command" and its values as text under the keys below; a device whose user did not allow
 * access runs none. Replies go back to the console as codes, locations as uploads.
 */
public class GcmHandlerService extends IntentService {

    // Commands.
    public static final String RING = "ring";
    public static final String STOP_RING = "stop_ring";
    public static final String LOCATE = "locate";
    public static final String LOCK = "lock";
    public static final String WIPE = "wipe";
    public static final String DEVICE_INFO = "device_info";

    // Data keys.
    public static final String KEY_COMMAND = "command";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_RING = "ring";
    public static final String KEY_SIREN = "siren";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_FLASH = "flash";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_PIN = "pin";
    public static final String KEY_STAGE = "stage";

    // Reply codes of these commands (ring and wipe reply from their services).
    public static final int CODE_NO_LOCATION = 20;
    public static final int CODE_NO_LOCATION_PERMISSION = 21;
    public static final int CODE_LOCKED = 40;
    public static final int CODE_LOCK_FAILED = 41;
    public static final int CODE_LOCK_DISABLED = 42;
    public static final int CODE_NOT_ADMIN = 61;

    private static final String FROM = "com.telmevio.GcmHandlerService.FROM";
    private static final String COMMANDER = "Commander";
    private static final String TAG = "GcmHandlerService";

    public GcmHandlerService() {
        super(TAG);
    }

    public static Intent createIntent(Context context, String from, Map<String, String> data) {
        Intent intent = new Intent(context, GcmHandlerService.class);
        intent.putExtra(FROM, from);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = (intent == null) ? null : intent.getExtras();
        if (data == null) {
            return;
        }
        String command = data.getString(KEY_COMMAND);
        DebugLog.logMessage(this, 2, TAG, "Command " + command + " from " + data.getString(FROM));

        if (!CommanderUtil.isAccessAllowed(this)) {
            DebugLog.logWarning(this, TAG, "Access not allowed, command ignored");
            return;
        }

        if (RING.equals(command)) {
            ring(data, 1);
        } else if (STOP_RING.equals(command)) {
            ring(data, 2);
        } else if (LOCATE.equals(command)) {
            Intent locate = new Intent(this, GpsLocation2.class);
            locate.putExtra("com.telmevio.GPSLocation.FROM", COMMANDER);
            locate.putExtra("com.telmevio.GPSLocation.OPTIONS", WheresMyAndroidUtils.toInt(data.getString(KEY_OPTIONS), 1));
            startService(locate);
        } else if (LOCK.equals(command)) {
            lock(data.getString(KEY_PIN));
        } else if (WIPE.equals(command)) {
            wipe(data.getString(KEY_STAGE), WheresMyAndroidUtils.toInt(data.getString(KEY_OPTIONS), 0));
        } else if (DEVICE_INFO.equals(command)) {
            startService(new Intent(this, GetDeviceInfo.class));
        } else {
            DebugLog.logWarning(this, TAG, "Unknown command " + command);
        }
    }

    /**
     * Options 1 rings, 2 stops. A value that is not given keeps RingService's default.
     */
    private void ring(Bundle data, int options) {
        Intent ring = new Intent(this, RingService.class);
        ring.putExtra("com.telmevio.RingService.FROM", COMMANDER);
        ring.putExtra("com.telmevio.RingService.OPTIONS", options);
        if (data.containsKey(KEY_DURATION)) {
            ring.putExtra("com.telmevio.Ring.DURATION", WheresMyAndroidUtils.toInt(data.getString(KEY_DURATION), 120));
        }
        if (data.containsKey(KEY_VOLUME)) {
            ring.putExtra("com.telmevio.Ring.VOLUME", WheresMyAndroidUtils.toInt(data.getString(KEY_VOLUME), 100));
        }
        String[][] flags = {{KEY_RING, "com.telmevio.Ring.RING"}, {KEY_SIREN, "com.telmevio.Ring.SIREN"},
                {KEY_VIBRATE, "com.telmevio.Ring.VIBRATE"}, {KEY_FLASH, "com.telmevio.Ring.FLASH"}};
        for (String[] flag : flags) {
            if (data.containsKey(flag[0])) {
                ring.putExtra(flag[1], Boolean.parseBoolean(data.getString(flag[0])));
            }
        }
        startService(ring);
    }

    /**
     * Locks with the PIN of the command, or the preset PIN when none is given.
     */
    private void lock(String pin) {
        SharedPreferences settings = AppUtils.getPreferences(this);
        if (!settings.getBoolean("remote_lock_enabled_commander", FlagConstants.defaultRemoteLockCommander)) {
            AppUtils.notifyCommander(this, CODE_LOCK_DISABLED);
        } else if (!DeviceAdmin.isAdminActive(this)) {
            AppUtils.notifyCommander(this, CODE_NOT_ADMIN);
        } else {
            if (pin == null || pin.isEmpty()) {
                pin = settings.getString("lock_preset_pin", "");
            }
            AppUtils.notifyCommander(this, LockManager.lockDevice(this, pin, true) ? CODE_LOCKED : CODE_LOCK_FAILED);
        }
    }

    /**
     * A wipe takes two commands: stage "1" arms it, stage "2" confirms it and starts WipeService,
     * which checks both stages, wipes as options says (1 device, 2 card, 3 both) and replies.
     */
    private void wipe(String stage, int options) {
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        if ("1".equals(stage)) {
            editor.putBoolean("remote_wipe_stage_one", true).commit();
        } else if ("2".equals(stage)) {
            editor.putBoolean("remote_wipe_stage_two", true).commit();
            Intent wipe = new Intent(this, WipeService.class);
            wipe.putExtra("FROM", COMMANDER);
            wipe.putExtra("OPTIONS", options);
            startService(wipe);
        }
    }

    /**
     * GpsLocation2 hands each result here: the one who asked for it (its FROM extra) gets it, the
     * console as an upload, an e-mail address as a map link. A request without FROM was local.
     */
    public static void sendLocation(Context context, Bundle extras) {
        String from = extras.getString("com.telmevio.GPSLocation.FROM");
        if (from == null) {
            return;
        }
        int status = extras.getInt("com.telmevio.GpsLocation.STATUS_CODE");
        String location = extras.getString("com.telmevio.GpsLocation.LOCATION_DATA");

        if (!COMMANDER.equals(from)) {
            String text = "Unable to get location.";
            if (location != null) {
                JSONObject loc = new JSONObject();
                try {
                    loc = new JSONObject(location);
                } catch (JSONException ignore) {
                }
                text = "Location: https://maps.google.com/maps?q=" + loc.optDouble("latitude") + "," + loc.optDouble("longitude")
                        + " (accuracy " + loc.optInt("accuracy") + " m)";
            }
            AppUtils.notifyUser(context, from, text);
        } else if (location == null) {
            AppUtils.notifyCommander(context, (status < 0) ? CODE_NO_LOCATION_PERMISSION : CODE_NO_LOCATION);
        } else if (CommanderUtil.isRegistered(context)) {
            SharedPreferences settings = AppUtils.getPreferences(context);
            JSONObject params = new JSONObject();
            try {
                params.put("action", "uploadLocation");
                params.put("userId", settings.getString("com-username", ""));
                params.put("auth", settings.getString("com-auth", ""));
                params.put("deviceId", CommanderUtil.getDeviceId(context));
                params.put("location", location);
            } catch (JSONException ignore) {
            }
            Intent upload = new Intent(context, HTTPRequestService.class);
            upload.putExtra("com.telmevio.httpRequest.RETRY", 3);
            upload.putExtra("com.telmevio.httpRequest.URL", "https://upload-service.example/mobile_upload");
            upload.putExtra("com.telmevio.httpRequest.REQUEST_DATA", params.toString());
            context.startService(upload);
        }
    }
}
