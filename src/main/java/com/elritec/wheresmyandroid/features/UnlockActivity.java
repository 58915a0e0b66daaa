/*
 * Shows a screen with two buttons and, from onCreate on, keeps notification 140 posted, which
 * reopens this screen. From Nougat on, the positive button opens security settings; before that it
 * calls LockManager.lockDevice and toasts the result. Both buttons and the kill broadcast set
 * unlocked, cancel the notification and finish. onStop posts the notification again whenever the
 * screen is left without that flag, so leaving by Back or Home keeps the notification in place.
 */
package com.elritec.wheresmyandroid.features;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.sideload.R;

public class UnlockActivity extends Activity {

    private Context context;
    private boolean debugEnabled = false;
    private boolean debugChecked = false;
    /**
     * Set by either button or the kill broadcast before finishing. onStop re-posts only while it
     * is false.
     */
    private boolean unlocked;
    /**
     * One fixed id, so each post and each cancel refer to the same notification.
     */
    public static int notificationId = 140;

    public UnlockActivity() {
        super();
        unlocked = false;
    }

    private void logMessage(int logSeverity, String logMessage) {
        logEvent(logSeverity, logMessage, null);
    }

    /**
     * Reads enable_debug once and caches it. onCreate sets context before the first log call.
     */
    private void logEvent(int logSeverity, String logMessage, Exception e) {
        if ( !debugChecked ) {
            SharedPreferences settings = AppUtils.getPrefs(this);
            debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
            debugChecked = true;
        }

        DebugLog.logAndPersist(context, logSeverity, "UnlockActivity", logMessage, e, debugEnabled);
    }

    private void logStep(String logMessage) {
        logMessage(1, logMessage);
    }


    private void setupButtons() {

        Toolbar mToolbar = findViewById(R.id.toolbar);

        TextView titleView = findViewById(R.id.toolbar_title_textview);

        mToolbar.setTitle("");

        titleView.setText(R.string.unlock_title);

        findViewById(R.id.unlock_positive_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logStep("unlocked clicked");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Nougat on, this only opens security settings, and unlocked is still set
                    // below, so onStop does not re-post.
                    startActivityForResult( new Intent(Settings.ACTION_SECURITY_SETTINGS) , 0);
                } else {
                    boolean lockSuccess = LockManager.lockDevice(context, null, false);
                    if (lockSuccess) {
                        Toast.makeText(context, R.string.unlock_unlocked, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.unlock_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                unlocked = true;
                AppUtils.cancelNotification(context, notificationId);
                UnlockActivity.this.finish();
            }
        });

        findViewById(R.id.unlock_negative_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        unlocked = true;
                        AppUtils.cancelNotification(context, notificationId);
                        UnlockActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        logStep("--onCreate--");
        setContentView(R.layout.feature_lock);
        setupButtons();

        try {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // with this action reach killReceiver.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(killReceiver, new IntentFilter("com.elritec.wheresmyandroid.Unlock.BROADCAST_EVENT"));
        } catch (Exception e) {
            logEvent(4, "Unable to reg broadcast", e);
        }

        Intent retrieveIntent = new Intent(context, UnlockActivity.class);
        AppUtils.postNotification(context, notificationId, getString(R.string.lock_engaged_notify_title), getString(R.string.lock_engaged_notify), true, retrieveIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            logStep("--onDestroy--");

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(killReceiver);
        } catch (Exception e) {
            logEvent(4, "Unable to un-reg broadcast", e);
        }
    }

    /**
     * Acts only when the KILL extra is true. getBoolean returns false for a missing key, so other
     * broadcasts on this action are ignored.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if ((extras != null) && (extras.getBoolean("com.elritec.wheresmyandroid.Unlock.KILL"))) {
                    unlocked = true;
                    AppUtils.cancelNotification(UnlockActivity.this.context, notificationId);
                    UnlockActivity.this.finish();
                }

            }
        }
    };

    /**
     * Back finishes without setting unlocked, so onStop re-posts the notification. Every other key
     * returns false, reporting it as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        logStep("--onStop--");

        if (!unlocked) {
            // re-post
            Intent retrieveIntent = new Intent(context, UnlockActivity.class);
            AppUtils.postNotification(context, notificationId, getString(R.string.lock_engaged_notify_title), getString(R.string.lock_engaged_notify), true, retrieveIntent);
        }

    }
}
