package com.elritec.wheresmyandroid.features;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.GcmHandlerService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils.LocationUtils;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.model.LocationRecord;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that reports one location fix through a local broadcast, then stops. Status codes: -1
 * permission missing, 0 no location, 1 located, 2 fix from the network provider.
 */
public class GpsLocation2 extends Service implements LocationListener
{
  private boolean debugChecked = false;
  private boolean debugEnabled = false;

  private void logMessage(int level, String msg)
  {
    logMessageWithException(level, msg, null);
  }

  private void logMessageWithException(int level, String msg, Exception e)
  {
    // The debug setting is read once and cached.
    if (!debugChecked)
    {
      SharedPreferences settings = AppUtils.getSettings(this);
      debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
      debugChecked = true;
    }
    DebugLog.log(this, level, "GPSLocation", msg, e, debugEnabled);
  }

  private void logInfo(String msg)
  {
    logMessage(1, msg);
  }

  private Context context;
  private Bundle extras;
  private PowerManager.WakeLock wakeLock;
  /**
   * Set from the start extras. 2 gives a 10-second timeout, 1 and 3 give 60 seconds, and any other
   * value starts no timer.
   */
  private int options = 1;
  /**
   * Stays true unless checkGpsEnabled finds GPS off, so a service that stops before the check
   * turns nothing off.
   */
  private boolean gpsEnabled = true;
  private LocationManager locationManager;
  private Location lastLocation;
  private boolean running = false;
  private Timer timeoutTimer;
  private boolean locationProcessed = false;

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    logInfo("--onCreate--");
    // running makes repeated start commands log and return instead of registering listeners again.
    running = false;

    context = this;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    logInfo("--onDestroy--");

    stopTimer();
    try
    {
      locationManager.removeUpdates(this);
    }
    catch (SecurityException se)
    {
      logMessageWithException(3, "No loc permission", se);
    }
    catch (Exception e)
    {
      logMessageWithException(3, "Failed to remove updates", e);
    }
    // GPS is turned back off only if checkGpsEnabled found it off at start.
    if (!gpsEnabled) LocationUtils.setGpsEnabled(context, false);
    try
    {
      wakeLock.release();
    }
    catch (Exception e)
    {
      logMessageWithException(3, "Failed to release wake lock", e);
    }
    running = false;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    logInfo("--onStartCommand--");

    final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
    // startForeground is called only on API 26 up to, but not including, 29.
    if(currentApiVersion >= android.os.Build.VERSION_CODES.O && currentApiVersion < android.os.Build.VERSION_CODES.Q) {
      startForeground(WheresMyAndroidUtils.toInt(getString(R.string.forground_noti_id), 0), WheresMyAndroidUtils.buildNotification(this));
    }

    if (!running)
    {
      running = true;

      if (intent != null)
      {
        extras = intent.getExtras();

        if (extras != null)
        {
          this.options = extras.getInt("com.telmevio.GPSLocation.OPTIONS", 1);
          logMessage(2, "Options: " + String.valueOf(options));
        }
      }

      if (currentApiVersion >= Build.VERSION_CODES.Q) {
        if (!WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || !WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
          logMessage(5, "Don't have background location permission!");
          AppUtils.notifyUser(context, "App needs Background Location permission to track device.");
          broadcastStatus(-1, null);
          stopSelf();
          return START_NOT_STICKY;
        }
      } else {
        if (!WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
          logMessage(5, "Don't have permission!");
          AppUtils.notifyUser(context, "App needs Location permission to track device.");
          broadcastStatus(-1, null);
          stopSelf();
          return START_NOT_STICKY;
        }
      }

      try {
        logInfo("Wake Lock");
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WMD:GPS");
          // The 60-second auto-release matches the longest timeout.
          wakeLock.acquire(60000);
        }
      }
      catch (Exception e)
      {
        logMessageWithException(3, "Failed to call wake lock", e);
      }

      // unknown options start no timeout
      switch (options)
      {
        case 2:
          startTimeout(10);
          break;
        case 3:
          startTimeout(60);
          break;
        case 1:
          startTimeout(60);
          break;
      }

      try
      {
        startLocationListener();
      }
      catch (SecurityException ex)
      {
        logMessage(5, "Don't have permission!");
        AppUtils.notifyUser(context, "App needs Location permission to track device.");
        broadcastStatus(-1, null);
        stopSelf();
        return START_NOT_STICKY;
      }

      checkGpsEnabled();

    }
    else
    {
      logMessage(3, "GPS is already running");
    }
    return START_REDELIVER_INTENT;
  }

  private void checkGpsEnabled()
  {
    if (locationManager == null) return;
    try
    {
      // gpsEnabled keeps the state before any change, so onDestroy can restore it.
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      {
        logInfo("GPS is disabled, try and enable");
        LocationUtils.setGpsEnabled(context, true);
        // This runs inside onStartCommand, so the start call takes at least a second here before
        // the recheck.
        Thread.sleep(1000);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
          logInfo("yay it worked, GPS enabled");
        }
        else
        {
          logInfo("couldn't enable it");
        }
      }
    }
    catch (Exception e)
    {
      logMessageWithException(4, "Failed to check gps enabled", e);
    }
  }
  
  private void processLocation(Location location)
  {
    // locationProcessed makes this run once, though both the timer thread and location callbacks
    // can reach it.
    synchronized (this)
    {
      logInfo("processLocation()");
      if (!locationProcessed)
      {
        locationProcessed = true;
        int retCode = 0;

        LocationRecord newLocation = new LocationRecord();
        
        // With no location, code 0 is broadcast and no location data is attached.
        if (location != null)
        {
          retCode = 1;
          newLocation.setTime(System.currentTimeMillis());
          newLocation.setProvider(location.getProvider());
          newLocation.setLatitude(location.getLatitude());
          newLocation.setLongitude(location.getLongitude());
          newLocation.setAccuracy(Math.round(location.getAccuracy()));
          newLocation.setAltitude(Math.round(location.getAltitude()));
          newLocation.setBearing(Math.round(location.getBearing()));
          newLocation.setSpeed(Math.round(location.getSpeed()));

          SharedPreferences settings = AppUtils.getSettings(this);
          // Defaults to "us" when the unit was never set.
          String unit = settings.getString("measure_unit", "us");
          newLocation.setMeasureUnit(unit);

          if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
          {
            retCode = 2;
          }
        }
        broadcastStatus(retCode, newLocation);
        stopSelf();
      }
    }
  }

  private void startTimeout(int timeperiod)
  {
    timeoutTimer = new Timer();
    timeoutTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        logMessage(3, "end timer hit");
        processLocation(lastLocation);               
      }
    }, timeperiod * 1000);
  }

  /**
   * Registers every provider, disabled ones too, with 0 ms and 0 m limits. It seeds lastLocation
   * with the best last-known fix, so a timeout with no new fixes can still report that one.
   */
  private void startLocationListener() throws SecurityException
  {
    logInfo("startLocationListener()");

    if (locationManager == null)
      locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager != null)
    {
      List<String> providers = locationManager.getProviders(false);
      if (providers.isEmpty())
      {
        logMessage(3, "No providers found");
      }
      else
      {
        for (int i = 0; i < providers.size(); i++)
        {
          logMessage(2, "Using " + providers.get(i) + " " + locationManager.isProviderEnabled(providers.get(i)));
          locationManager.requestLocationUpdates(providers.get(i), 0, 0, this);
          lastLocation = LocationUtils.getBetterLocation(locationManager.getLastKnownLocation(providers.get(i)), lastLocation);
        }
      }
    }
    
  }

  private void stopTimer()
  {
    if (timeoutTimer != null)
    {
      try
      {
        timeoutTimer.cancel();
        timeoutTimer.purge();
      }
      catch (Exception e)
      {
        logMessageWithException(3, "Can't stop timer", e);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // A fix is accepted at once if accuracy is within 15 m and it is less than 120000 ms, i.e. 2
    // minutes, old. Otherwise the service waits for the timer.
    lastLocation = LocationUtils.getBetterLocation(location, lastLocation);
    //if it's accurate, just return it
    if (lastLocation.getAccuracy() <= 15 && lastLocation.getTime() + 120000 > System.currentTimeMillis())
    {
      processLocation(lastLocation);
    }
  }

  @Override
  public void onProviderDisabled(String provider)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
    logMessage(2, "onProviderEnabled(" + provider + ")");
    try
    {
      // Providers enabled after start are registered too.
      locationManager.requestLocationUpdates(provider, 0, 0, this);
    }
    catch (SecurityException e)
    {
      logMessageWithException(3, "Unable to start new provier due to security exception.", e);
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  private void broadcastStatus(int retCode, LocationRecord location)
  {
    Intent intent = new Intent(
      "com.telmevio.GpsLocation.BROADCAST_EVENT");

    // The start extras are reused, so the caller's values are echoed back with the status.
    if (extras == null) extras = new Bundle();
    extras.putInt("com.telmevio.GpsLocation.STATUS_CODE", retCode);
    // Location data is attached only for positive codes.
    if (retCode > 0)
      extras.putString("com.telmevio.GpsLocation.LOCATION_DATA", location.toString());
    intent.putExtras(extras);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    GcmHandlerService.sendLocation(context, extras);
  }
}
