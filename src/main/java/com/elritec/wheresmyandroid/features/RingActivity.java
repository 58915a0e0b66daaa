/*
 * Full-screen portrait ringing screen that wakes the device, keeps the screen on, and offers one
 * button to report the phone as found. Pressing it sends a command to RingService and closes the
 * screen; a local broadcast with the KILL extra also closes it. The receiver and the screen wake
 * lock taken in onCreate are released in onDestroy.
 */
package com.elritec.wheresmyandroid.features;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class RingActivity extends Activity {

	private boolean debugInitialized = false;
	private boolean debugEnabled = false;
	/**
	 * Static, so the tracker outlives the activity; each onCreate replaces it.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Finishes only when the KILL extra is true; other messages on the same action are ignored.
	 */
	private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent == null ) return;
			Bundle extras = intent.getExtras();
			if( extras == null ) return;
			if( extras.getBoolean("com.telmevio.RingActivity.KILL") )
				RingActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logStatus("onCreate");
		setContentView(R.layout.feature_ring);
		logStatus( "lock orientation in portrait" );
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		//keep the screen on
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setupFoundButton();
		initAnalytics();
		//listen for the kill broadcast
		try {
			LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter( "com.telmevio.RingActivity.BROADCAST" ));
		} catch (Exception ex) {
			logWithError( 4, "Unable to reg broadcast", ex );
		}
		//wake the screen up
		try {
			logStatus( "Wake Lock" );
			// ACQUIRE_CAUSES_WAKEUP turns the screen on even if it was off, and ON_AFTER_RELEASE
			// keeps it lit briefly after release. If this fails, wakeLock stays null and the
			// release in onDestroy fails inside its own try.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WMD:RingActivity");
			wakeLock.acquire();
		} catch (Exception ex) {
			logWithError(3, "Failed to call wake lock", ex);
		}
	}
	
	private void initAnalytics(){
		// Analytics are only set up on API 9 and up; below that the static fields keep their old
		// values.
		if (Build.VERSION.SDK_INT >= 9) {
			analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.analytics);
			tracker.enableAdvertisingIdCollection(true);
		}
	}
	
	private void setupFoundButton(){
		// Buyers don't see the free-version layout.
		if (BillingUtil.isPurchased(this)) {
			findViewById(R.id.ring_free_layout).setVisibility(View.GONE);
		}
		TextView foundButton = (TextView) findViewById(R.id.ring_found_button);
		// The button label comes from the custom_button_string preference and defaults to FOUND
		// PHONE!!.
		foundButton.setText( AppUtils.getPreferences(this).getString("custom_button_string", "FOUND PHONE!!") );
		foundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFoundCommand();
				finish();
			}
		});
	}
	
	private void sendFoundCommand(){
		Intent intent = new Intent( RingActivity.this, RingService.class );
		Bundle extras = new Bundle();
		extras.putString( "com.telmevio.RingService.FROM", "Commander" );
		// Option 2 is passed as is; RingService decides what it does.
		extras.putInt( "com.telmevio.RingService.OPTIONS", 2 );
		intent.putExtras( extras );
		startService( intent );
	}

	@Override
	@SuppressLint("Wakelock")
	public void onDestroy() {
		super.onDestroy();
		logStatus("onDestroy");
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		} catch (Exception ex) {
			logWithError( 4, "Unable to un-reg broadcast", ex );
		}
		try {
			logStatus( "Wake Lock" );
			wakeLock.release();
		} catch (Exception ex) {
			logWithError(3, "Failed to release wake lock", ex);
		}
	}

	/**
	 * These lifecycle hooks only log, for tracing visibility changes while ringing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		logStatus("--onPause--");
	}

	@Override
	public void onResume() {
		super.onResume();
		logStatus("--onResume--");
	}

	@Override
	public void onStart() {
		super.onStart();
		logStatus("--onStart--");
	}

	@Override
	public void onStop() {
		super.onStop();
		logStatus("--onStop--");
	}

	//////////////////////////////////////////////////////////////////////
	// Logging
	//////////////////////////////////////////////////////////////////////
	private void log(int logLevel, String message ) {
		logWithError( logLevel, message, null );
	}
	
	/**
	 * Same lazy enable_debug cache as in the service, logged under this class's tag.
	 */
	private void logWithError(int logLevel, String message, Exception ex ) {
		if (!debugInitialized) {
			SharedPreferences prefs = AppUtils.getPreferences(this);
			debugEnabled = prefs.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugInitialized = true;
		}

		DebugLog.logAndPersist(this, logLevel, "RingActivity", message, ex, debugEnabled);
	}

	private void logStatus(String message) {
		log(1, message);
	}
}
