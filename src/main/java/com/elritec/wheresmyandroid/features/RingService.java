/*
 * Sounds the ringtone or a bundled siren, vibrates and flashes the camera torch for a set time,
 * then puts the device back as it was. onStartCommand reads the duration, volume and options from
 * the intent. startRinging begins one session by scheduling a Timer, taking a timed wake lock and
 * showing a notification. It then either raises the ring volume and executes a RingTask (options
 * 1) or cancels that task (other values). RingTask prepares its outputs in onPreExecute and loops
 * in doInBackground until it is cancelled. stopRinging then undoes every step and stops the
 * service, and the Timer ends a session the same way a stop intent does, by setting options to 2
 * and calling startRinging again.
 */
package com.elritec.wheresmyandroid.features;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.sideload.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Can play ringtone, vibrate, or flash.
 */
public class RingService extends Service {

    /**
     * Holds every output of one ring session. The service is held weakly, so each method does
     * nothing once the service has been collected. Flags read in onPreExecute decide which outputs
     * the loop and stopRinging touch, and each flag is cleared when its own setup fails, so later
     * steps skip that output.
     */
    public static class RingTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<RingService> serviceRef;
        /**
         * Set true at the start of onPreExecute and false only at the end of stopRinging. The
         * service reads it through isRinging to decide whether to execute, cancel, or save the
         * ringer state.
         */
        private boolean ringing;
        private Bundle extras;
        private MediaPlayer mediaPlayer;
        private Vibrator vibrator;
        private Camera camera;
        private Camera.Parameters cameraParameters;

        /**
         * Private, so only the service creates tasks. The extras are kept unread until
         * onPreExecute.
         */
        private RingTask(RingService service, Bundle extras) {
            ringing = false;
            this.serviceRef = new WeakReference<RingService>(service);
            this.extras = extras;
        }

        /**
         * Tears a session down. It cancels the timeout, closes the ring screen and the
         * notification, then stops each output whose flag is still set. Each output has its own
         * try, so one failure does not skip the rest. It ends by releasing the wake lock and
         * stopping the service, and it is reached from both onPostExecute and onCancelled.
         */
        private void stopRinging() {
            RingService service = serviceRef.get();
            if (service != null) {
                // Cancelling the timer keeps a pending timeout from calling startRinging after the
                // session has already ended.
                service.timer.cancel();

                service.dismissRingActivity();
                AppUtils.cancelNotification(service.context, service.notificationId);

                if (playRingtone || playSiren) {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } catch (Exception e) {
                        DebugLog.logError(service, TAG, "Failed to stop ringtone", e);
                    }
                }

                if (useVibrate) {
                    try {
                        vibrator.cancel();
                    } catch (Exception e) {
                        DebugLog.logError(service, TAG, "Failed to stop vibrator", e);
                    }
                }

                if (useFlash) {
                    try {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                        // Stopping the preview has its own try, so a failed stop still lets the
                        // camera be released.
                        try {
                            camera.stopPreview();
                        } catch (Exception e) {
                            DebugLog.logError(service, TAG, "Unable to stop preview", e);
                        }
                        camera.release();
                    } catch (Exception e) {
                        DebugLog.logError(service, TAG, "Failed to stop flash", e);
                    }
                }

                try {
                    // Guarded because the lock may never have been created, or may already have
                    // been released by its timeout.
                    service.wakeLock.release();
                } catch (Exception e) {
                    DebugLog.logError(service, TAG, "Failed to release wake lock", e);
                }

                ringing = false;
                service.stopSelf();
            }
        }

        private boolean isRinging() { return ringing; }

        /**
         * Defaults when the extras lack a key: ringtone on, and siren, vibrate and flash off.
         * These initializers run at construction, before onPreExecute reads the extras.
         */
        private boolean playRingtone = true;
        private boolean playSiren = false;
        private boolean useVibrate = false;
        private boolean useFlash = false;

        /**
         * flashTicks counts 100 ms loop passes between torch toggles. torchOn records the torch
         * state the parameters were last set to.
         */
        int flashTicks = 0;
        boolean torchOn = false;

        /**
         * Polls every 100 ms until the task is cancelled, restarting the player and toggling the
         * torch. Nothing but cancel ends the loop. onPostExecute is therefore reached only when
         * the service was already gone at entry, and stopRinging then does nothing.
         */
        @Override
        protected Void doInBackground(final Void... params) {

            if (DebugLog.isLoggingEnabled()) {
                Thread.currentThread().setName("RingATask");
            }

            RingService service = serviceRef.get();
            if (service == null) { return null; }

            while (!isCancelled()) {
                // Restarting from position 0 only when the player has stopped means a finished
                // clip starts over within about one 100 ms pass.
                if (playRingtone || playSiren) {
                    try {
                        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        }

                    } catch (Exception e) {
                        DebugLog.logError(service, TAG, "Exception with ringtone thread", e);
                    }
                }

                if (useFlash) {
                    flashTicks++;
                    // flashTicks exceeds 5 on every sixth pass. The torch therefore changes state
                    // about every 600 ms plus loop work: on for one period, off for the next.
                    if (flashTicks > 5) {
                        flashTicks = 0;
                        try {
                            if (torchOn) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(cameraParameters);
                                torchOn = false;
                            } else {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(cameraParameters);
                                torchOn = true;
                            }
                        } catch (Exception e) {
                            DebugLog.logError(service, TAG, "Exception with flash", e);
                        }
                    }
                }

                try {
                    // An interrupt is only logged. The loop keeps running until isCancelled is
                    // true, and cancel(false) sets that without interrupting the thread.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    DebugLog.logError(service, TAG, "Failed to sleep", e);
                }
            }

            return null;
        }

        /**
         * Runs only when doInBackground returns without the task being cancelled. A cancelled task
         * goes to onCancelled instead, so stopRinging runs on exactly one of the two paths.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            stopRinging();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stopRinging();
        }

        /**
         * Runs before doInBackground. It marks the task ringing, reads the four option flags, and
         * prepares each chosen output, clearing that output's flag when its setup fails.
         */
        @Override
        protected void onPreExecute() {


            @SuppressWarnings("deprecation")
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            super.onPreExecute();

            ringing = true;

            RingService service = serviceRef.get();
            if ( service == null ) { return; }

            // A flag changes only when its key is present. With the key present, getBoolean falls
            // back to the second argument only if the stored value is not a boolean.
            if (extras.containsKey("com.telmevio.Ring.RING")) {
                playRingtone = extras.getBoolean("com.telmevio.Ring.RING", true);
            }

            if (extras.containsKey("com.telmevio.Ring.SIREN")) {
                playSiren = extras.getBoolean("com.telmevio.Ring.SIREN", false);
            }

            if (extras.containsKey("com.telmevio.Ring.VIBRATE")) {
                useVibrate = extras.getBoolean("com.telmevio.Ring.VIBRATE", true);
            }

            if (extras.containsKey("com.telmevio.Ring.FLASH")) {
                useFlash = extras.getBoolean("com.telmevio.Ring.FLASH", true);
            }

            // process options
            if (playRingtone) {
                // Falls back to the system default ringtone when the custom_ringtone preference is
                // null or empty.
                Uri notificationSound = Settings.System.DEFAULT_RINGTONE_URI;
                try {
                    String ringtoneString = AppUtils.getPrefs(service.context).getString("custom_ringtone", FlagConstants.nullStringOne);
                    if ((ringtoneString != null) && (!ringtoneString.isEmpty()) ) {
                        notificationSound = Uri.parse(ringtoneString);
                        DebugLog.logWarning(service, TAG, "custom ringtone: " + ringtoneString);
                    }

                    // Prepared once here. The loop only seeks to 0 and restarts it. The alarm
                    // attributes are set only from Lollipop on, and older versions keep just the
                    // ring stream type.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
                    }
                    mediaPlayer.setDataSource(service.context, notificationSound);
                    // The player's own partial wake lock keeps the CPU running while it plays.
                    mediaPlayer.setWakeMode(service.context, PowerManager.PARTIAL_WAKE_LOCK);
                    // prepare is synchronous. Any failure on the way, including an unparseable
                    // custom URI, drops the ringtone and nulls the player, so the loop's null
                    // check skips it.
                    mediaPlayer.prepare();

                } catch (Exception e) {
                    DebugLog.logError(service, TAG, "Failed to start ringtone", e);
                    playRingtone = false;
                    mediaPlayer = null;
                }
            }

            if (playSiren) {

                try {
                    // The siren takes the one player's place, so a prepared ringtone is let go.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
                    }

                    // The siren is a clip packaged in this app, addressed by an android.resource
                    // URI built from the package name and a fixed resource number.
                    Uri noiseURI = Uri.parse("android.resource://" + service.context.getPackageName() + "/2131623937");
                    mediaPlayer.setDataSource(service.context, noiseURI);
                    mediaPlayer.setWakeMode(service.context, PowerManager.PARTIAL_WAKE_LOCK);
                    mediaPlayer.prepare();

                } catch (Exception e) {
                    DebugLog.logError(service, TAG, "Failed to start white noise", e);
                    playSiren = false;
                    // When this fails after the release above, neither sound plays, even if the
                    // ringtone had been prepared.
                    mediaPlayer = null;
                }
            }

            if (useVibrate) {
                try {
                    vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                    // Wait 750 ms, vibrate 750 ms, pause 750 ms. Repeat index 0 loops the whole
                    // pattern, so each 750 ms buzz is followed by 1500 ms of silence until
                    // stopRinging cancels it.
                    long[] pattern = {750, 750, 750};
                    if (vibrator != null) {
                        vibrator.vibrate(pattern, 0);
                    }
                } catch (Exception e) {
                    DebugLog.logError(service, TAG, "Failed to start vibrator", e);
                    vibrator = null;
                    useVibrate = false;
                }
            }

            if (useFlash) {

                try {
                    // Camera.open takes the first back-facing camera and returns null when the
                    // device has none.
                    camera = Camera.open();
                    if (camera == null) {
                        DebugLog.logWarning(service.context, TAG, "No camera");
                        useFlash = false;
                    } else {

                        cameraParameters = camera.getParameters();
                        List<String> flashModes = cameraParameters.getSupportedFlashModes();

                        // A preview needs a target surface, so an unattached SurfaceTexture is
                        // given before startPreview. A failure of either step is only logged and
                        // leaves useFlash set, so the loop still toggles the torch.
                        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            try {
                                camera.setPreviewTexture(new SurfaceTexture(0));
                            } catch (IOException e) {
                                DebugLog.logError(service, TAG, "Unable to start camera texture", e);
                            }
                            try {
                                camera.startPreview();
                            } catch (Exception e) {
                                DebugLog.logError(service, TAG, "Unable to start camera preview", e);
                            }

                        } else {
                            DebugLog.logWarning(service, TAG, "Torch mode not supported.");
                            // Clearing useFlash keeps the loop and stopRinging from touching
                            // camera parameters, so the camera is released here.
                            camera.release();
                            useFlash = false;
                        }
                    }

                } catch (Exception e) {
                    // Clearing useFlash makes the loop and stopRinging leave the camera fields
                    // alone.
                    DebugLog.logError(service, TAG, "Unable to connect to camera", e);

                    useFlash = false;
                }
            }

        }

    }

    private static final String TAG = "RingService";
    /**
     * Acquired in startRinging with a timeout equal to the ring duration, and released in
     * stopRinging.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Sender tag from the start intent. It picks the reply sent on start and is copied into the
     * stop intent.
     */
    private String fromSource;
    /**
     * -1 until showNotification posts one. After that, a positive value makes later calls return
     * at once.
     */
    private int notificationId;
    /**
     * 1 rings, 2 stops and also blocks a new session. onStartCommand ignores values at or below 0.
     */
    private int options;

    /**
     * Created fresh for each session, since an AsyncTask can execute only once.
     */
    private RingTask ringTask;
    private Context context;
    private Timer timer;

    /**
     * Defaults used when the intent carries no duration or volume. A value from one start command
     * stays for later commands on this instance.
     */
    private int durationSeconds = 120;
    private int volumePercent = 100;
    /**
     * Ringer mode and ring volume from before the first raise. restoreRingVolume writes them back
     * on stop when reset_volume is set.
     */
    private int savedRingerMode;
    private int savedRingVolume;

    private boolean debugChecked = false;
    private boolean debugEnabled = false;
    /**
     * Set when a session starts and cleared only in onDestroy. A second start command on a live
     * service therefore goes straight to the ring-or-stop branch.
     */
    private boolean running;

    public RingService() {
        running = false;
        notificationId = -1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void logMessage(int logSeverity, String logMessage) {
        logEvent(logSeverity, logMessage, null);
    }

    /**
     * Reads enable_debug once and caches it, then persists each entry through DebugLog with that
     * flag.
     */
    private void logEvent(int logSeverity, String logMessage, Exception e) {
        if (!debugChecked) {
            SharedPreferences settings = AppUtils.getPrefs(this);
            debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
            debugChecked = true;
        }

        DebugLog.logAndPersist(this, logSeverity, TAG, logMessage, e, debugEnabled);

    }

    private void logStep(String logMessage) {
        logMessage(1, logMessage);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unregisters the unlock receiver every time. Before Marshmallow it was never registered, and
     * the resulting exception is only logged.
     */
    @Override
    public void onDestroy() {
        logStep("onDestroy");
        running = false;

        try {
            unregisterReceiver(userPresentReceiver);
        } catch (Exception e) {
            DebugLog.logError(context, TAG, "Unable to un-reg broadcast", e);
        }
    }

    /**
     * When the user unlocks, shows the notification that was held back because the device was
     * locked. The id guard in showNotification makes later unlocks return at once.
     */
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    showNotification();
                }
            }
        }
    };

    /**
     * context is set first because logging and every later step use it. A null intent or bundle
     * stops the service. An options value of 0 or less, which getInt returns when the key is
     * missing, skips startRinging.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        logStep("onStartCommand");

        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                fromSource = extras.getString("com.telmevio.RingService.FROM");
                options = extras.getInt("com.telmevio.RingService.OPTIONS");

                if (extras.containsKey("com.telmevio.Ring.DURATION")) {
                    durationSeconds = extras.getInt("com.telmevio.Ring.DURATION");
                }

                if (extras.containsKey("com.telmevio.Ring.VOLUME")) {
                    volumePercent = extras.getInt("com.telmevio.Ring.VOLUME");
                }

                if (options > 0) {
                    startRinging(extras);
                }

            } else {
                logMessage(4, "Bundle is null");
                stopSelf();
            }
        } else {
            logMessage(4, "Intent is null");
            stopSelf();
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles both starting and stopping. The first block opens a session only when none is
     * running and the command is not a stop. The second block then rings for options 1 or cancels
     * the task for any other options. A stop that arrives with no session running just stops the
     * service.
     */
    private void startRinging(Bundle extras) {
        @SuppressWarnings("deprecation")
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (!running && (options != 2)) {
            running = true;
            // Scheduled first, so the session still ends after durationSeconds when later setup
            // steps fail.
            scheduleRingTimeout(durationSeconds);
            ringTask = new RingTask(this, extras);

            try {
                logStep("Wake Lock");
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "WMD:RingService");
                    // The timeout is in milliseconds and matches the ring duration, so 120 s gives
                    // 120000 ms and the lock lapses on its own if stopRinging never releases it.
                    wakeLock.acquire(durationSeconds * 1000);
                }
            } catch (Exception e) {
                DebugLog.logError(context, TAG, "Failed to call wake lock", e);
                wakeLock = null;
            }

            try {
                if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                    KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);

                    boolean locked = false;
                    if (keyguardManager != null) {
                        // Either test counts as locked. In that case the notification waits for
                        // ACTION_USER_PRESENT.
                        locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                    }

                    if (locked) {
                        DebugLog.logWarning(context, TAG, "Device is locked, wait to show notification");
                    } else {
                        showNotification();
                    }

                    try {
                        // Registered even when the notification was already shown. The receiver's
                        // call then returns at once on the id guard.
                        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                    } catch (Exception e) {
                        DebugLog.logError(context, TAG, "Unable to reg broadcast", e);
                    }
                } else {
                    showNotification();
                }
            } catch (Exception e) {
                logEvent(Log.DEBUG, "Unable to start key manager", e);
            }

            // A Commander source gets a remote command. Any other source gets a ring response only
            // when enable_ring_response is on and this is a sideload build.
            if ((fromSource != null) && fromSource.equals("Commander")) {
                AppUtils.sendRemoteCommand(context, 28);
            } else {
                SharedPreferences settings = AppUtils.getPrefs(context);

                boolean sendRespNotify = settings.getBoolean("enable_ring_response", FlagConstants.flagAliasE);
                if (sendRespNotify) {
                    if (WheresMyAndroidUtils.isSideloadBuild()) {
                        AppUtils.sendRingResponse(context, fromSource, getString(R.string.ring_now));
                    }
                }
            }
        }

        if (running) {
            // The volume is raised while a new task's isRinging is still false, so
            // adjustRingerVolume saves the original levels first. The isRinging check also keeps a
            // repeated ring request from executing the same task twice.
            if (options == 1) {
                adjustRingerVolume(volumePercent);

                if (!ringTask.isRinging()) {
                    ringTask.execute();
                }

            } else {
                // Running and no RING option specified so stop
                if (ringTask.isRinging()) {
                    // cancel(false) lets the loop see isCancelled on its next pass. onCancelled
                    // then runs stopRinging, which stops the service. On a timeout this whole
                    // branch runs on the Timer's thread.
                    ringTask.cancel(false);
                }

                boolean resetVolume = AppUtils.getPrefs(context)
                        .getBoolean("reset_volume",
                                FlagConstants.defaultResetVolume);

                if (resetVolume) {
                    restoreRingVolume();
                }

            }
        } else {
            logMessage(Log.DEBUG, "Not running");
            stopSelf();
        }
    }

    /**
     * Posts the ring notification at most once per service instance, keyed on notificationId being
     * positive.
     */
    private void showNotification() {

        if (notificationId > 0) {
            return;
        }

        @SuppressWarnings("deprecation")
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (currentApiVersion >= android.os.Build.VERSION_CODES.O) {

            // This intent re-enters onStartCommand with options 2, so tapping the full-screen
            // notification ends the ring the same way the timeout does.
            Intent shutdownIntent = new Intent(context, RingService.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.telmevio.RingService.FROM", fromSource);
            bundle.putInt("com.telmevio.RingService.OPTIONS", 2); //stop
            shutdownIntent.putExtras(bundle);

            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
            // intent for this service.
            PendingIntent shutdownPendingIntent = PendingIntent.getService(context, 0, shutdownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("wmd_channel_03",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentText(getString(R.string.ring_notify_desc));
            String msgText = AppUtils.getPrefs(context).getString("custom_button_string", "FOUND PHONE!!");
            builder.setContentTitle(msgText);

            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);

            builder.setChannelId("wmd_channel_03");
            builder.setAutoCancel(true);
            builder.setFullScreenIntent(shutdownPendingIntent, true);

            Notification notification = builder.build();

            notificationId = AppUtils.randomInt(100,999);

            // startForeground keeps the service in the foreground for the ring and shows this
            // notification under the stored id, which stopRinging later cancels.
            this.startForeground(notificationId, notification);

        } else {

            // Before Oreo the ring screen is launched directly. FLAG_ACTIVITY_NEW_TASK is required
            // to start an activity from a service.
            Intent overlayIntent = new Intent(context, RingActivity.class);
            overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(overlayIntent);

            Intent intent = new Intent(context, RingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // The id that AppUtils returns is stored for the guard above and for stopRinging.
            notificationId = AppUtils.postNotification(context, 0,
                    getString(com.talvato.android.quinoa.lib.R.string.app_name), getString(R.string.ring_notify_desc), false, intent);
        }

    }

    /**
     * Below Android 10, sends RingActivity's local broadcast with the KILL extra set. On 10 and
     * later it does nothing.
     */
    private void dismissRingActivity() {
        @SuppressWarnings("deprecation")
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (currentApiVersion < android.os.Build.VERSION_CODES.Q) {
            Intent intent = new Intent("com.telmevio.RingActivity.BROADCAST");
            Bundle bundle = new Bundle();

            bundle.putBoolean("com.telmevio.RingActivity.KILL", true);

            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Writes back the levels saved by adjustRingerVolume, volume first and then ringer mode. A
     * failure is only logged.
     */
    private void restoreRingVolume() {
        logStep("resetRingVol");
        try {
            AudioManager audioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, AudioManager.FLAG_SHOW_UI);
                audioManager.setRingerMode(savedRingerMode);
            }
        } catch (Exception e) {
            logEvent(Log.DEBUG, "Failed to reset RingVol", e);
        }
    }

    /**
     * Saves the current ringer mode and volume before changing them, unless the ring is already
     * sounding. The Do Not Disturb toast only warns, and the changes are still attempted. Each
     * failure is caught and reported by toast.
     */
    private void adjustRingerVolume(int percent) {
        logStep("ringerAdjustment");

        @SuppressWarnings("deprecation")
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                boolean granted = notificationManager.isNotificationPolicyAccessGranted();

                if (!granted) {
                    AppUtils.showToast(context, "App must be granted Do Not Disturb access.");
                }
            }
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // A repeated ring request finds the raised values, so the first request's are kept.
            if (!ringTask.isRinging()) {
                savedRingerMode = audioManager.getRingerMode();
                savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            }

            try {
                logStep("Change ringer mode to normal");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch (Exception e) {
                logEvent(Log.DEBUG, "Failed to turn off silent mode", e);

                AppUtils.showToast(context, "Unable to adjust ring mode.");
                AppUtils.showToast(context, "Ex: " + DebugLog.getExceptionMessage(e));
            }

            // adjust value within range
            try {
                // Maps percent onto the stream's 0..max steps. With max 7, ratio is 100/7 ≈ 14.29,
                // so 100% gives 7 and 60% gives round(4.2) = 4. With logging on, the forced 25%
                // gives round(1.75) = 2.
                int range = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                float ratio = 100 / (float) range;

                if (DebugLog.isLoggingEnabled()) {
                    percent = 25; // dont make super loud if debugging
                }

                int value = Math.round(percent / ratio);

                // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change from playing its own
                // feedback sound or vibration.
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        value,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            } catch (Exception e) {
                logEvent(Log.DEBUG, "Failed to adjust ring vol to max", e);
                AppUtils.showToast(context, "Unable to adjust ring volume.");
                AppUtils.showToast(context, "Ex: " + DebugLog.getExceptionMessage(e));
            }
        }
    }

    /**
     * A new Timer for each session fires once after durationSeconds. Its thread calls startRinging
     * with options set to 2, which takes the stop branch and cancels the task.
     */
    private void scheduleRingTimeout(int durationSeconds) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logStep("timer hit");

                if (running) {
                    options = 2; // stop
                    startRinging(null);
                }

                // Inside the TimerTask this is TimerTask.cancel, which stops only this task. The
                // Timer itself is cancelled in stopRinging.
                cancel();
            }
        }, durationSeconds * 1000);
        // run '1' time after certain number of seconds
    }
}
