/*
 * Arms an accelerometer watch, opens a disarm screen when the phone is moved, and sounds an alarm
 * if that countdown runs out. onStartCommand sets up the notification, sensor listener, audio
 * manager and wake lock once, then acts on START or STOP extras. Sensor events feed recordMotion,
 * which starts a 50 ms Timer countdown; at zero triggerAlarm launches AlarmTask, which keeps
 * ringing, vibrating and flashing the torch until it is cancelled. Monitoring state lives in
 * fields shared by the sensor callback, the Timer thread and the task, and progress reaches the
 * menu over local broadcasts.
 */
package com.elritec.wheresmyandroid.features;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.menus.MotionAlertMenu;
import com.elritec.wheresmyandroid.sideload.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MotionAlertService extends Service implements SensorEventListener {
	
	/**
	 * Cache for the enable_debug preference, read lazily on the first log call so later logs skip
	 * the preferences lookup.
	 */
	private boolean debugInitialized = false;
	private boolean debugEnabled = false;

	private Context context;
	private SensorManager sensorManager;
	private Sensor sensor;

	/**
	 * serviceStarted guards one-time setup in onStartCommand; monitoring decides whether sensor
	 * samples are scored at all.
	 */
	private boolean serviceStarted = false;
	private boolean monitoring = false;
	/**
	 * sampleCount and motionHits form a rolling window: motionHits counts moving samples, and both
	 * reset once more than 100 samples have been scored.
	 */
	int sampleCount;
	int notificationId;
	int motionHits;
	/**
	 * recentHits counts consecutive moving samples and drops to zero on any still sample.
	 */
	int recentHits;
	private float lastX;
	private float lastY;
	/**
	 * Baseline acceleration captured when monitoring starts, or from the first sample when none
	 * had arrived by then; movement is measured against it.
	 */
	private float refX; //"reference"
	private float refY; //"reference"
	/**
	 * Set by the first sensor event, so a baseline exists even when monitoring started before any
	 * sample arrived.
	 */
	private boolean sampleReceived;
	private Timer disarmTimer;
	/**
	 * Remaining 50 ms ticks of disarmTimer; the alarm fires when it reaches zero.
	 */
	int disarmCountdown;
	/**
	 * triggered lets triggerAlarm act once per arming, and activityLaunched does the same for
	 * startDisarmCountdown; startMonitor clears both.
	 */
	private boolean triggered;
	private boolean activityLaunched;

	AlarmTask alarmTask;
	boolean alarmActive;
	/**
	 * Ringer mode and ring volume saved by setRingerVolumePercent and put back by
	 * restoreRingVolume when the alarm stops.
	 */
	int savedVolume;
	int savedRingerMode;
	AudioManager audioManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Owns the media player, vibrator and camera for one alarm: onPreExecute acquires them,
	 * doInBackground keeps them going every 100 ms, and both completion callbacks release them
	 * through stopAlarm.
	 */
	private class AlarmTask extends AsyncTask<Void, Void, Void> {

		private MediaPlayer player;
		private Vibrator vibrator;
		
		//just for flash light options
		private Camera camera;
		private Camera.Parameters cameraParams;
		private boolean torchAvailable;
		int flashTicks = 0;
		boolean torchOn = false;

		@Override
		@SuppressLint("NewApi")
		protected void onPreExecute() {
			super.onPreExecute();

			// The current ringer state is saved, then normal mode and full ring volume are forced
			// before playback is prepared.
			alarmActive = true;

			//try to set to max ring
			setRingerVolumePercent(100);

			//play ring tone
			try {
				player = new MediaPlayer();
				// Plays on the ring stream so the volume forced above applies to it.
				player.setAudioStreamType(AudioManager.STREAM_RING);
				Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.white_noise);
				player.setDataSource(MotionAlertService.this, alarmSound);
				// Prepared once here; the background loop restarts it with seekTo(0) whenever it
				// has stopped, so the sound repeats.
				player.prepare();
			} catch( Exception ex ) {
				logWithError(4, "Failed to start white noise", ex);
				player = null;
			}
			
			//setup vibrator
			try {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 750, 750, 750 };
				// Repeat index 0 loops the whole 750 ms pattern until vibrator.cancel in
				// stopAlarm.
				vibrator.vibrate(pattern, 0);
			} catch( Exception ex ) {
				logWithError(4, "Failed to start vibrator", ex);
				vibrator = null;
			}
			
			//setup flash
			try {
				// Any failure while opening the camera leaves torchAvailable false, so the loop
				// skips flashing while sound and vibration go on.
				camera = Camera.open();
				if( camera == null ){
					log(3, "No camera");
					torchAvailable = false;
				} else {
					cameraParams = camera.getParameters();
					logStatus("loaded camera stuff");
					
					List<String> flashModes = cameraParams.getSupportedFlashModes();
					if( flashModes != null && flashModes.contains(cameraParams.FLASH_MODE_TORCH) ) {
						logStatus("torch supported");
						torchAvailable = true;
						if (android.os.Build.VERSION.SDK_INT >= 11){ //for android 3.0+
							try {
								// A dummy SurfaceTexture gives startPreview a target without any
								// view on screen.
								camera.setPreviewTexture(new SurfaceTexture(0));
							} catch (IOException e) {
								e.printStackTrace();
							}
						} 
						try {
							camera.startPreview();
						} catch ( Exception e ) { }
					} else {
						logStatus("no torch mode");
						torchAvailable = false;
					}
				}
			} catch (Exception ex) {
				//whatever, that didn't work
				logWithError(3, "Unable to connect to camera", ex);
				torchAvailable = false;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if( DebugLog.isLoggingEnabled() )
				Thread.currentThread().setName("RingATask");
			// The loop only ends on cancel(true), so onCancelled is the normal cleanup path.
			while( !isCancelled() ) {
				
				//try to set to max ring vol
				raiseRingVolume();
	
				//mess with existing ringtone
				try {
					if( player != null ) {
						if( !player.isPlaying() ) {
							player.seekTo(0);
							logStatus("Start ringing");
							player.start();
						}
					}
				} catch( Exception ex ) {
					logWithError(4, "Exception with ringtone thread", ex);
				}
				
				//toggle torch every few ticks
				if( torchAvailable ) {
					// flashTicks must exceed 5, so the torch flips on every sixth pass, about
					// every 600 ms given the 100 ms sleep.
					flashTicks++;
					if( flashTicks > 5 ){
						flashTicks = 0;
						try {
							if(torchOn) {
								cameraParams.setFlashMode(cameraParams.FLASH_MODE_OFF);
								camera.setParameters(cameraParams);
								torchOn = false;
							} else {
								cameraParams.setFlashMode(cameraParams.FLASH_MODE_TORCH);
								camera.setParameters(cameraParams);
								torchOn = true;
							}
						} catch( Exception ex ) {
							logWithError(4, "Exception with flash", ex);
						}
					}
				}
				
				//pause;
				try{ Thread.sleep( 100 ); } catch( InterruptedException ex ) { }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void value) {
			super.onPostExecute(value);
			stopAlarm();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			stopAlarm();
		}

		/**
		 * Each resource is stopped in its own try, so a failure or a null in one still lets the
		 * others stop; the null cases throw only so they get logged. Volume is restored last.
		 */
		private void stopAlarm() {
			//mess with existing ringtone
			try {
				if( player != null ) {
					player.stop();
					player.release();
				}else throw new Exception("NULL Ringtone");
			} catch( Exception ex ) {
				logWithError(4, "Failed to stop ringtone", ex);
			}
			try{
				if( vibrator != null ) {
					vibrator.cancel();
				}else throw new Exception("NULL Vibrator");
			} catch( Exception ex ) {
				logWithError(4, "Failed to stop vibrator", ex);
			}
			try{
				//turn off flash
				if( cameraParams != null ){
					if( camera != null ){
						cameraParams.setFlashMode(cameraParams.FLASH_MODE_OFF);
						camera.setParameters(cameraParams);
						try {
							camera.stopPreview();
						} catch ( Exception e ) { }
						camera.release();
					} else throw new Exception("NULL Camera");
				} else throw new Exception("NULL Camera Parameters");
			} catch( Exception ex ) {
				logWithError(4, "Failed to stop flash", ex);
			}
			restoreRingVolume();
			alarmActive = false;
		}
	}

	/**
	 * Not bindable; the service is driven only through startService intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Tears down what onStartCommand and the countdown set up; the stopSelf in stopMonitor leads
	 * here.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    logStatus("--onDestroy--");
	    
	    if( disarmTimer != null ){
	    	disarmTimer.cancel();
	    	disarmTimer = null;
	    }
	    if( alarmTask != null ) {
	    	alarmTask.cancel(true);
	    	alarmTask = null;
	    }
		//unlock wakelock
		try {
			if( wakeLock != null ) {
				wakeLock.release();
			}
		} catch( Exception ex ) {
			logWithError(3, "Failed to release wake lock", ex);
		}
	    sensorManager.unregisterListener(this);
		serviceStarted = false;
		// Resetting the id lets the next onStartCommand post a fresh notification.
		AppUtils.cancelNotification(context, notificationId);
		notificationId = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Only x and y are used. A sample counts as motion when either axis differs from the baseline
	 * by more than about 1.414 m/s²: sqrt(d*d/2) > 1 means |d| > √2, so d = 1.5 gives sqrt(1.125)
	 * ≈ 1.06 and counts, while d = 1.4 gives about 0.99 and does not.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		lastX = event.values[0];
		lastY = event.values[1];
		if( !sampleReceived ){
			sampleReceived = true;
			refX = lastX;
			refY = lastY;
		}
		float deltaX = refX - lastX;
		float deltaY = refY - lastY;
		if( monitoring ){
			boolean record = false;
			
			if( Math.sqrt( deltaX*deltaX/2 ) > 1 || Math.sqrt( deltaY*deltaY/2 ) > 1 )
				record = true;
			if( record ){
				recordMotion();
			}else{
				recentHits = 0;
			}
			// sampleCount resets when it reaches 101, so motionHits is a count per 101-sample
			// window.
			sampleCount++;
			if( sampleCount > 100 ){
				sampleCount = 0;
				motionHits = 0;
			}
		}
	}
	
	/**
	 * Thresholds are checked before the increment: the countdown starts on the 12th consecutive
	 * moving sample (recentHits already 11) or on the 22nd moving sample in a window (motionHits
	 * already 21). Later calls return early in startDisarmCountdown.
	 */
	private void recordMotion(){
		if( recentHits > 10 )
			startDisarmCountdown();
		if( motionHits > 20 )
			startDisarmCountdown();
		motionHits++;
		recentHits++;
	}
	
	/**
	 * With no accelerometer, no listener is registered and motion is never scored.
	 */
	private void registerSensor(){
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if( sensorManager != null )
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if( sensorManager != null && sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * The Timer thread calls this on every tick at or below zero; the triggered flag lets only the
	 * first call start AlarmTask and send the hard-trigger broadcast.
	 */
	private void triggerAlarm(){
		if(triggered)
			return;
		triggered = true;
		
		if( alarmTask != null ) {
	    	alarmTask.cancel(true);
	    	alarmTask = null;
	    }
		alarmTask = new AlarmTask();
		alarmTask.execute();
		
		//broadcast hard trigger
		Intent intent = new Intent( "com.telmevio.MotionAlertMenu.BROADCAST" );
		Bundle extras = new Bundle();
		extras.putBoolean( "com.telmevio.MotionAlertMenu.BROADCAST_HARD_TRIGGER_HIT", true );
		intent.putExtras( extras );
		LocalBroadcastManager.getInstance(context).sendBroadcast( intent );
	}
	
	/**
	 * Shows MotionAlertMenu and starts a 50 ms Timer. The preference is in seconds, so the default
	 * 10 gives 10 × 20 = 200 ticks, about 10 s. The timer keeps ticking past zero until
	 * stopMonitor or onDestroy cancels it.
	 */
	private void startDisarmCountdown(){
		//first hit, start countdown and daemonthing
		if( activityLaunched )
			return;
		activityLaunched = true;
		Intent intent = new Intent( context, MotionAlertMenu.class );
		// NEW_TASK is required to start an activity from a service context.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
		startActivity( intent );
		disarmCountdown = AppUtils.getPreferences(context).getInt( "motionAlertDisarmTime", 10 )*20;
		disarmTimer = new Timer();
		disarmTimer.schedule(new TimerTask() {
	         @Override
	         public void run() {
	        	 disarmCountdown -= 1;
	        	 broadcastCountdown( disarmCountdown );
	     		
	        	 //trigger alarm on zero
	             if( disarmCountdown <= 0 ) {
	            	 triggerAlarm();
	             }
	         }
	     }, 50,50); //run every 50 ms
	}
	
	/**
	 * Re-arms by clearing the hit counters and one-shot flags, so a new movement can relaunch the
	 * menu and alarm; then persists motionAlertEnabled and tells the menu.
	 */
	private void startMonitor(){
		logStatus( "--startMonitor--" );
		monitoring = true;
		motionHits = 0;
		recentHits = 0;
		activityLaunched = false;
		triggered = false;
		// Baseline is the last received sample. Before any sensor event, onSensorChanged takes the
		// first one.
		refX = lastX; //"reference"
		refY = lastY; //"reference"
		//start recording in settings
		AppUtils.getPreferences(context).edit().putBoolean( "motionAlertEnabled", true ).apply();
		//broadcast to let menu know
		broadcastActive( monitoring );
	}
	
	/**
	 * Disarm path: cancels the countdown and the alarm, which restores the ringer through
	 * stopAlarm, persists the disabled state, broadcasts it, then stops the service.
	 */
	private void stopMonitor(){
		logStatus( "--stopMonitor--" );
		if( disarmTimer != null ){
	    	disarmTimer.cancel();
	    	disarmTimer = null;
	    }
	    if( alarmTask != null ) {
	    	alarmTask.cancel(true);
	    	alarmTask = null;
	    }
		
		//clear the reference that was just going to get reset anyway
		monitoring = false;
		motionHits = 0;
		recentHits = 0;
		refX = 0; 
		refY = 0;
		//end recording in settings
		AppUtils.getPreferences(context).edit().putBoolean( "motionAlertEnabled", false ).apply();
		//broadcast to let menu know isn't listening
		broadcastActive( monitoring );
		//die
		stopSelf();
	}
	
	//broadcast monitoring active state to activities on the device
	private void broadcastActive(boolean active){
		Intent intent = new Intent( "com.telmevio.MotionAlertMenu.BROADCAST" );
		Bundle extras = new Bundle();
		// The active and inactive states use separate keys, each set to true, rather than one key
		// holding the state.
		if( active ) {
			extras.putBoolean( "com.telmevio.MotionAlertMenu.BROADCAST_ACTIVE_TRUE", true );
		}else {
			extras.putBoolean( "com.telmevio.MotionAlertMenu.BROADCAST_ACTIVE_FALSE", true );
		}
		intent.putExtras( extras );
		LocalBroadcastManager.getInstance(context).sendBroadcast( intent );
	}
	//frequently broadcast timer countdown for feedback on UI display
	private void broadcastCountdown(int timer) {
		Intent intent = new Intent( "com.telmevio.MotionAlertMenu.BROADCAST" );
		Bundle extras = new Bundle();
		// The value is remaining 50 ms ticks, not seconds, and goes below zero while the timer
		// runs on.
		extras.putInt( "com.telmevio.MotionAlertMenu.BROADCAST_SOFT_TRIGGER_TIME", timer );
		intent.putExtras( extras );
		LocalBroadcastManager.getInstance(context).sendBroadcast( intent );
	}
	
	/**
	 * Can run many times. The notification and the one-time setup are guarded, so only the START
	 * and STOP extras act on every call. START_REDELIVER_INTENT makes the system restart the
	 * service with its last intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logStatus( "--onStartCommand--");
		context = this;
		
		if( notificationId == 0 ) {
			final Intent menuIntent = new Intent( context, MotionAlertMenu.class );
			menuIntent.setFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			
			// The id is nonzero, so this block runs once until onDestroy resets it.
			notificationId = AppUtils.randomInt( 100, 999 );
			Notification notification = AppUtils.buildNotification( context, null, getString(R.string.motion_alert_notification_summary), true, false, menuIntent );
			// From API 26 the service is promoted to foreground; earlier versions only post the
			// notification.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
				startForeground( notificationId, notification );
			} else {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify( notificationId, notification );
			}
		}
		
		if( !serviceStarted ){
			logStatus( "Service first run" );
			serviceStarted = true;
			registerSensor();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			//get a wake lock
			try {
				logStatus( "Wake Lock");
				PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
				if( powerManager != null ) {
					// A partial wake lock keeps the CPU running, so sensor events and the
					// countdown continue with the screen off.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WMD:Motion-Alert");
				} else throw new Exception("NULL PowerManager");
				wakeLock.acquire();
			} catch (Exception ex) {
				logWithError(3, "Failed to call wake lock", ex);
			} 
		}else{
			logStatus( "Service is already running" );
		}
		
		if( intent != null ){
			Bundle extras = intent.getExtras();
			if( extras != null ){
				// Both extras are checked separately; if both are set, START runs first and STOP
				// then disarms.
				if( extras.getBoolean("com.telmevio.MotionAlertService.START", false) ) {
					startMonitor();
				}
				if( extras.getBoolean("com.telmevio.MotionAlertService.STOP", false) ) {
					log( 3, "Service stop" );
					stopMonitor();
				}
			}
		}
		
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Without Do Not Disturb access on API 23 and up, only a toast is shown; a failing
	 * setRingerMode below is caught and reported.
	 */
	private void setRingerVolumePercent( int percent ){
		logStatus( "ringerAdjustment" );
		if( Build.VERSION.SDK_INT >= 23 ){
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if( !notificationManager.isNotificationPolicyAccessGranted() ){
				AppUtils.showToast( context, "App must be granted Do Not Disturb access.");
			}
		}
		
		//remember the current ringer state so it can be restored
		savedRingerMode = audioManager.getRingerMode();
		savedVolume = audioManager.getStreamVolume( AudioManager.STREAM_RING );
		try {
			logStatus( "Change ringer mode to normal" );
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch( Exception ex ) {
			logWithError(3, "Failed to turn off silent mode", ex);
			AppUtils.showToast( context, "Unable to adjust ring mode.");
			AppUtils.showToast( context, "Ex: " + DebugLog.getExceptionMessage(ex) );
		}
		
		//set max volume
		try {
			int maxVol = audioManager.getStreamMaxVolume( AudioManager.STREAM_RING );
			if (DebugLog.isLoggingEnabled())
				percent = 50;
			// percent/(100/maxVol) is percent × maxVol / 100, rounded: with maxVol 7, 100 gives 7
			// and the debug value 50 gives 3.5, rounded to 4.
			int useVolume = Math.round(percent/((float)100/maxVol));
			audioManager.setStreamVolume( AudioManager.STREAM_RING, useVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
		} catch( Exception ex ) {
			logWithError(3, "Failed to adjust ring vol to max", ex);
			AppUtils.showToast( context, "Unable to adjust ring volume.");
			AppUtils.showToast( context, "Ex: " + DebugLog.getExceptionMessage(ex) );
		}
	}
	
	/**
	 * Leaves the saved state alone, so restoring still returns the values from before the alarm.
	 * With debug logging on it uses 20%: with maxVol 7, 20 × 7 / 100 = 1.4, rounded to 1.
	 */
	private void raiseRingVolume(){
		try {
			int maxVol = audioManager.getStreamMaxVolume( AudioManager.STREAM_RING );
			int percent = 100;
			if (DebugLog.isLoggingEnabled())
				percent = 20;
			int useVolume = Math.round(percent/((float)100/maxVol));
			audioManager.setStreamVolume( AudioManager.STREAM_RING, useVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
		} catch( Exception ex ) {
			logWithError(3, "Failed to adjust ring vol to max", ex);
			AppUtils.showToast( context, "Unable to adjust ring volume.");
			AppUtils.showToast( context, "Ex: " + DebugLog.getExceptionMessage(ex) );
		}
	}
	
	private void restoreRingVolume(){
		logStatus( "resetRingVol" );
		try {
			// Volume goes back before the ringer mode; FLAG_SHOW_UI shows the change to the user.
			audioManager.setStreamVolume( AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_SHOW_UI );
			audioManager.setRingerMode( savedRingerMode );
		} catch( Exception ex ) {
			logWithError(3, "Failed to reset RingVol", ex);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Logging
	//////////////////////////////////////////////////////////////////////
	private void log(int logLevel, String message ) {
		logWithError( logLevel, message, null );
	}
	
	/**
	 * Reads enable_debug once, defaulting to FlagConstants.flagResolved, and passes the cached
	 * value to DebugLog under this class's tag.
	 */
	private void logWithError(int logLevel, String message, Exception ex ) {
		if (!debugInitialized) {
			SharedPreferences prefs = AppUtils.getPreferences(this);
			debugEnabled = prefs.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugInitialized = true;
		}

		DebugLog.logAndPersist(this, logLevel, "MotionAlertService", message, ex, debugEnabled);
	}

	private void logStatus(String message) {
		// Level 1 marks routine status messages.
		log(1, message);
	}
}
