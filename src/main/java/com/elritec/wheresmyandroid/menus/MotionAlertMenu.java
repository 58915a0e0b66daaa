/*
 * Drives the motion-alert screen through three layouts: idle (0), arming countdown (1) and armed
 * passcode keypad (2), each chosen by showState. Arming starts MotionAlertService and runs a
 * CountdownTask every 25 ms on a Timer; at zero that task has the menu send the service its START
 * extra. While armed, the keypad sends STOP once the entry matches the stored passcode. Between
 * onResume and onPause, local broadcasts report the service's armed state and soft-trigger
 * progress. The countdown and timer fields are shared with CountdownTask across the Timer and UI
 * threads.
 */
package com.elritec.wheresmyandroid.menus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.MotionAlertService;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;

public class MotionAlertMenu extends BaseMenu {

    /**
     * The stored passcode must exist before arming can start, and the keypad entry is compared
     * with it.
     */
    private static final String PREF_KEY_PASSCODE = "saved_passcode";

    /**
     * Mirrors the service state: read from prefs in onResume, then updated through setArmed by
     * broadcasts.
     */
    private boolean armed;
    /**
     * The debug flag is read from prefs once per instance, on the first log call, and cached here.
     */
    private boolean debugLoaded = false;
    private boolean debugEnabled = false;

    private ProgressBar progressBar;
    private TextView timerText;

    /**
     * Seconds; the defaults are replaced from prefs by loadArmTimes on every resume. armTime
     * scales to 40 ticks per second, disarmTime to 20 progress units per second.
     */
    private int armTime = 5;
    private int disarmTime = 10;
    /**
     * Digits typed so far, capped at four by the keypad handlers.
     */
    private String passcodeEntry = "";

    /**
     * Static, so each onCreate replaces the instances for every MotionAlertMenu.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    /**
     * Ticks left in the arming countdown, written by CountdownTask off the UI thread; -1 after it
     * completes.
     */
    int countdown;
    /**
     * Null when no countdown was started or after cancelArming; startArming and onResume replace
     * it so only one task decrements countdown.
     */
    Timer timer;

    private Context context;

    /**
     * A soft-trigger time above zero wins and returns early, skipping the flags. Otherwise each
     * flag is checked in turn, so a bundle carrying both ACTIVE_TRUE and ACTIVE_FALSE ends
     * disarmed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The -1 default marks the extra as absent; zero is ignored too.
                    int softTriggerTime = bundle.getInt("com.telmevio.MotionAlertMenu.BROADCAST_SOFT_TRIGGER_TIME", -1);
                    if (softTriggerTime > 0) {
                        updateCountdown(softTriggerTime);
                        return;
                    }
                    if (bundle.getBoolean("com.telmevio.MotionAlertMenu.BROADCAST_ACTIVE_TRUE", false)){
                        setArmed(true);
                    }
                    if (bundle.getBoolean("com.telmevio.MotionAlertMenu.BROADCAST_ACTIVE_FALSE", false)){
                        setArmed(false);
                    }
                    if (bundle.getBoolean("com.telmevio.MotionAlertMenu.BROADCAST_HARD_TRIGGER_HIT", false)){
                        hideArmingViews();
                    }
                }
            }
        }
    };

    /**
     * The fields are only assigned in setupArmingViews, hence the null checks.
     */
    private void hideArmingViews() {
        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }

        if (timerText != null){
            timerText.setVisibility(View.GONE);
        }

    }

    /**
     * One asterisk per typed digit, so an entry of "12" shows "**".
     */
    private void updatePasscodeDisplay(){
        String passcode = "";
        for (int i=0; i < passcodeEntry.length(); i++) {
            passcode += "*";
        }
        TextView textView = (TextView) findViewById(R.id.passcode_menu_edit_textbox);
        textView.setText(passcode);
    }

    /**
     * Elite is checked first. When armed, this sends STOP without asking for the passcode. When
     * not armed, it arms only if a passcode is stored, otherwise a toast is shown.
     */
    private void onEnableRequested() {
        // Check if the user has unlocked the app...
        if (!BillingUtil.isElite(context)) {
            Toast.makeText(this.context, this.getString(R.string.need_elite_message), Toast.LENGTH_SHORT).show();
            return;
        }

        if (armed){
            stopMotionService();
        } else {
            SharedPreferences prefs = AppUtils.getPrefs(this.context);
            String passcode = prefs.getString(PREF_KEY_PASSCODE, null);
            if (passcode == null) {
                Toast.makeText(this.context, R.string.motion_alert_settings_menu_passcode_notset_error, Toast.LENGTH_SHORT).show();
            } else {
                startArming();
            }
        }
    }

    /**
     * Neither armed nor the layout changes here; that happens in setArmed once a broadcast reports
     * the service inactive.
     */
    private void clearPasscode(){
        passcodeEntry = "";

        stopMotionService();
    }

    /**
     * Must run after the passcode layout is set, since it looks the views up there. With
     * disarmTime 10 the max and progress are 200, matching updateCountdown's 20 units per second.
     */
    private void setupArmingViews(){
        // Reset progress to full and keep hidden until a soft trigger arrives
        progressBar = (ProgressBar)findViewById(R.id.motion_arm_prog_bar);
        progressBar.setMax(disarmTime * 20);
        progressBar.setProgress(disarmTime * 20);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        timerText = (TextView)findViewById(R.id.motion_arm_timer);
        timerText.setVisibility(View.GONE);
    }
    private void loadArmTimes() {
        SharedPreferences prefs = AppUtils.getPrefs(this.context);
        armTime = prefs.getInt("motionAlertArmTime", 5);
        disarmTime = prefs.getInt("motionAlertDisarmTime", 10);
    }

    private void initAnalytics() {
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Each digit button appends only while the entry is shorter than four, so a fifth press
     * changes nothing but still refreshes the display.
     */
    private void setupKeypad() {
        View.OnClickListener clickListener;

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "1";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_1).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "2";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_2).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "3";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_3).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "4";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_4).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "5";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_5).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "6";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_6).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "7";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_7).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "8";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_8).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "9";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_9).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (passcodeEntry.length() < 4) {
                    passcodeEntry += "0";
                }
                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_0).setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                //stop motion detection if passcode is good
                //notify user if passcode is bad
                SharedPreferences prefs = AppUtils.getPrefs(context);
                String passcode = prefs.getString(PREF_KEY_PASSCODE, null);
                // With no stored passcode, any entry (even empty) disarms; a match disarms;
                // anything else clears the entry and shows the error text.
                if (passcode == null){
                    //No passcode set, so disarm
                    clearPasscode();
                } else  if (passcodeEntry.equals(passcode)){
                    clearPasscode();
                } else {
                    showBadPasscode();
                }
            }
        };
        findViewById(R.id.keypad_enter).setOnClickListener(clickListener);

        // Clear empties the entry without touching the service.
        clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                passcodeEntry = "";

                updatePasscodeDisplay();
            }
        };
        findViewById(R.id.keypad_clear).setOnClickListener(clickListener);
    }

    /**
     * Sets the idle layout once in onCreate; onResume's showState call replaces it with the layout
     * for the current state.
     */
    private void setupToolbar(){
        setContentView(R.layout.menu_motion_alert);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView)findViewById(R.id.toolbar_title_textview);
        title.setText(R.string.motion_alert_menu_title);
        this.setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Package-private so StartServiceRunnable can call it when the countdown reaches zero; the
     * START extra tells the service to begin.
     */
    final void startMotionService() {
        Intent intent = new Intent(this.context, MotionAlertService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.telmevio.MotionAlertService.START", true);
        intent.putExtras(bundle);

        this.startService(intent);
    }

    /**
     * Delivered with startService; the STOP extra is the only difference from the start request.
     */
    private void stopMotionService() {
        Intent intent = new Intent(this.context, MotionAlertService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.telmevio.MotionAlertService.STOP", true);
        intent.putExtras(bundle);

        this.startService(intent);
    }

    /**
     * remaining is in progress units at 20 per second; the text is remaining/20 plus one, so 39
     * shows 2 and 19 shows 1. Both views are made visible on the first soft trigger and updated
     * through runOnUiThread.
     */
    private void updateCountdown(final int remaining){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(remaining);
                }
                if (timerText != null) {
                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText(String.valueOf((int)Math.floor(remaining / 20) +1));
                }
            }
        });
    }

    private void logDebugEvent(int logLevel, String message) {
        logWithException(logLevel, message, null);
    }

    /**
     * enable_debug is read only on the first call (default FlagConstants.flagResolved), so later
     * pref changes don't affect this instance.
     */
    private void logWithException(int logLevel, String message, Exception e) {
        if(!debugLoaded) {
            debugEnabled = AppUtils.getPrefs(this).getBoolean("enable_debug", FlagConstants.flagResolved);
            debugLoaded = true;
        }

        DebugLog.logAndPersist(this, logLevel, "MotionAlertMenu", message, e, debugEnabled);
    }

    private void logEvent(String message) {
        logDebugEvent(1, message);
    }

    /**
     * The service is started here without extras, and the countdown layout is shown before its
     * views are looked up, since the progress bar and timer text live in that layout. With armTime
     * 5, countdown is 200 ticks, i.e. 5000 ms at 25 ms each. A previous timer is cancelled first
     * so two tasks never decrement the shared countdown.
     */
    private void startArming() {
        Intent serviceIntent = new Intent(this.context, MotionAlertService.class);
        this.startService(serviceIntent);

        showState(1);

        // The countdown ticks every 25 ms, so 40 ticks make one second
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.motion_arm_prog_bar);
        progressBar.setMax(armTime * 40);
        progressBar.setProgress(armTime * 40);
        progressBar.setIndeterminate(false);
        countdown = armTime * 40;

        TextView timerText = (TextView)findViewById(R.id.motion_arm_timer);

        if (timer == null) {
            timer = new Timer();
        } else {
            timer.cancel();
            timer = new Timer();
        }

        timer.scheduleAtFixedRate(new CountdownTask(this, progressBar, timerText), 25L, 25L);
    }

    /**
     * The error replaces the asterisks in the entry box; the next digit press overwrites it, since
     * the entry was reset.
     */
    private void showBadPasscode() {
        passcodeEntry = "";

        TextView textView = (TextView) findViewById(R.id.passcode_menu_edit_textbox);
        textView.setText(R.string.passcode_menu_enter_bad_login);
    }

    /**
     * Cancelling the timer before zero means StartServiceRunnable never runs. Nulling it keeps
     * onResume from resuming the countdown, even though countdown keeps its value.
     */
    private void cancelArming() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        Intent serviceIntent = new Intent(this.context, MotionAlertService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.telmevio.MotionAlertService.STOP", true);
        serviceIntent.putExtras(bundle);
        startService(serviceIntent);

        showState(0);
    }

    /**
     * 0 is idle, 1 the arming countdown, 2 the armed keypad; any other value only rebinds the
     * toolbar of the current layout. Each branch calls setContentView, so views found earlier
     * belong to the replaced layout.
     */
    private void showState(int state) {
        if (state == 0) {
            setContentView(R.layout.menu_motion_alert);
            TextView title = (TextView)findViewById(R.id.toolbar_title_textview);
            title.setText(R.string.motion_alert_menu_title);

            View enable = findViewById(R.id.enable_button);
            enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEnableRequested();
                }
            });

            View settingsButton = findViewById(R.id.settings_button);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The settings screen, like arming, opens only for elite users.
                    if (!BillingUtil.isElite(context)) {
                        Toast.makeText(context, getString(R.string.need_elite_message), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent startAct = new Intent(context, MotionAlertSettingsMenu.class);
                        startActivity(startAct);
                    }
                }
            });
        } else if (state == 2){
            //Arm state
            setContentView(R.layout.motion_alert_passcode);
            TextView title = (TextView)findViewById(R.id.toolbar_title_textview);
            title.setText(R.string.motion_alert_menu_active_title);

            setupKeypad();
            setupArmingViews();
        } else if (state == 1){
            //countdown state
            setContentView(R.layout.motion_arming);
            TextView title = (TextView)findViewById(R.id.toolbar_title_textview);
            title.setText(R.string.motion_alert_menu_title);

            View cancel = findViewById(R.id.cancel_button);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelArming();
                }
            });
        }
        // Each layout brings its own toolbar, so the new one is bound as the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Acts only on a change, so repeated broadcasts of the same state leave the current layout and
     * typed entry as they are.
     */
    private void setArmed(boolean value) {
        if(value != armed) {
            armed = value;
            if(armed) {
                showState(2);
            } else {
                showState(0);
            }
        }
    }

    //Lifecycle related logic

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        logEvent("--onCreate--");
        // Later methods use this.context, so it is set before the layout and listeners are built.
        this.context = this;

        setupToolbar();
        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feature_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_help:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://help.example/support-content.html?t=motion"));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        logEvent("--onPause--");

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch(Exception e) {
            logWithException(4, "Unable to un-reg broadcast", e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        logEvent("--onResume--");

        // Loaded before choosing a layout, because setupArmingViews and the countdown restore
        // below read armTime and disarmTime.
        loadArmTimes();

        SharedPreferences prefs = AppUtils.getPrefs(this.context);
        // Assigned directly rather than through setArmed, so the layout is picked here even if the
        // value didn't change.
        armed = prefs.getBoolean("motionAlertEnabled", false);
        if(armed) {
            showState(2);
        } else if (timer != null && countdown > 0) {
            // The arming countdown still runs: show its layout again and hand the remaining ticks
            // to the new views.
            showState(1);
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.motion_arm_prog_bar);
            progressBar.setMax(armTime * 40);
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new CountdownTask(this, progressBar, (TextView)findViewById(R.id.motion_arm_timer)), 25L, 25L);
        } else {
            showState(0);
        }

        try {
            // Registered after the layout is chosen. Broadcasts sent while paused are missed,
            // which is why armed is re-read from prefs above.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.telmevio.MotionAlertMenu.BROADCAST"));
        } catch(Exception e) {
            logWithException(4, "Unable to reg broadcast", e);
        }
    }
}
