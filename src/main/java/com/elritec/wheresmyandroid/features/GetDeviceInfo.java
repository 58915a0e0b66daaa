package com.elritec.wheresmyandroid.features;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.telmevio.commander.CommanderUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that collects device state into deviceInfo, then broadcasts it locally, uploads
 * it if registered and stops itself. Sending is triggered by whichever comes first: the wifi scan
 * result or the 10-second timer.
 */
public class GetDeviceInfo extends Service
{
  private boolean debugChecked = false;
  private boolean debugEnabled = false;

  private void logMessage(int level, String msg)
  {
    logMessageWithException(level, msg, null);
  }
  
  private void logMessageWithException(int level, String msg, Exception e)
  {
    // The debug setting is read once per service instance and cached for every later log call.
    if (!debugChecked)
    {
      SharedPreferences settings = AppUtils.getSettings(this);
      debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
      debugChecked = true;
    }
    DebugLog.log(this, level, "GetDeviceInfo", msg, e, debugEnabled);
  }
  
  private void logInfo(String msg)
  {
    logMessage(1, msg);
  }
  
  private Context context;
  private Bundle extras;
  private Timer wifiTimeoutTimer;
  private Thread collectThread;
  private JSONObject deviceInfo;
  JSONArray wifiScanResults;
  WifiManager wifiManager;
  boolean wifiWasEnabled;
  private SensorManager sensorManager;
  private Sensor tempSensor;
  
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
  }
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    logInfo("--onDestroy--");

    // Ends the timer's thread when the service stops before or after the timeout.
    if (wifiTimeoutTimer != null) wifiTimeoutTimer.cancel();

    if (sensorManager != null && tempSensor != null)
    {
      try
      {
        sensorManager.unregisterListener(tempListener, tempSensor);
      }
      catch (Exception e)
      {
        logMessageWithException(3, "Unable to un-reg temp sensor", e);
      }
    }
    
    // Wifi is switched back off only when collectDeviceInfo found it off and turned it on for the
    // scan.
    if (!wifiWasEnabled)
    {
      logInfo("Disabling wifi");
      wifiManager.setWifiEnabled(false);
    }

    try
    {
      // Unregistering a receiver that is not registered throws, so a failure is only logged.
      unregisterReceiver(wifiScanReceiver);
    }
    catch (Exception e)
    {
      logMessageWithException(3, "Unable to un-reg wifi broadcast", e);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    logInfo("--onStartCommand--");
    
    context = this;
    if (intent != null) extras = intent.getExtras();
    wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
    deviceInfo = new JSONObject();

    // The receiver is registered before the collection thread calls startScan, so the
    // scan-complete broadcast cannot arrive unheard.
    this.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    // Collection runs on its own thread. deviceInfo is also written by the sensor listener and
    // read by the receiver and the timer, so each holds the service's lock while it does.
    collectThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        collectDeviceInfo();
      }
    });
    collectThread.start();

    // Fallback so results are still sent when no scan broadcast arrives.
    startWifiTimeout();
    
    return START_STICKY;
  }
  
  private synchronized void broadcastResults(JSONObject results)
  {
    logInfo("broadcastResults()");
    
    Intent intent = new Intent("com.telmevio.getdeviceinfo.BROADCAST_EVENT");

    // The start intent's extras are reused, so the caller's values come back alongside the JSON
    // under BROADCAST_DATA.
    if (extras == null) extras = new Bundle();
    if (results != null && results.toString() != null)
    {
      extras.putString("com.telmevio.getdeviceinfo.BROADCAST_DATA", results.toString());
    }
    intent.putExtras(extras);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
  
  private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      logInfo("onReceive Wifi scan");

      // A scan that ends before collection does (e.g. one another app asked for) waits for it, so
      // the report is complete.
      try
      {
        collectThread.join();
      }
      catch (InterruptedException ignored) { }
      
      // Replaces the wifiScan array built earlier from cached results with the fresh scan.
      putWifiResults(wifiManager.getScanResults());

      // Cancelled so the timeout does not send and upload a second time.
      wifiTimeoutTimer.cancel();
      
      broadcastResults(deviceInfo);
      uploadToCommander();
      
      stopSelf();
    }
  };

  /**
   * Returns a rounded percentage, e.g. level 45 on scale 50 gives 0.9, so 90. Returns 0 with no
   * battery intent or on an exception.
   */
  private int getBatteryLevel(Intent intent)
  {
    logInfo("getBatteryLevel()");

    if (intent == null)
    {
      logMessage(3, "Unable to get battery status");
      return 0;
    }

    try
    {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      float batteryPct = level / (float) scale;
      return Math.round(batteryPct * 100);
    }
    catch (Exception e)
    {
      logMessageWithException(4, "Failed to get battery level", e);
      return 0;
    }
  }

  /**
   * Codes: 1 charging, 2 full, 3 discharging or not charging, 0 unknown or no intent.
   */
  private int getBatteryState(Intent intent)
  {
    logInfo("getBatteryState()");

    if (intent == null)
    {
      logMessage(3, "Unable to get battery status");
      return 0;
    }

    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

    switch (status)
    {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        return 1;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        return 3;
      case BatteryManager.BATTERY_STATUS_FULL:
        return 2;
    }

    return 0;
  }

  /**
   * Integer.MIN_VALUE marks a missing temperature extra, and collectDeviceInfo then leaves batT
   * out.
   */
  private int getBatteryTemp(Intent intent)
  {
    logInfo("getBatteryTemp()");

    if (intent == null)
    {
      logMessage(3, "Unable to get battery status");
      return 0;
    }

    return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
  }
  
  @TargetApi(14)
  private void startTempSensor()
  {
    // TYPE_AMBIENT_TEMPERATURE exists only from API 14.
    if (Build.VERSION.SDK_INT < 14) return;
    
    try
    {
      sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null)
      {
        tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Readings arrive asynchronously, so cpuT is present only if one lands before the results
        // are sent.
        sensorManager.registerListener(tempListener, tempSensor, SensorManager.SENSOR_DELAY_FASTEST);
      }
    }
    catch (Exception e)
    {
      logMessageWithException(3, "Failed to start sensors", e);
    }
  }
  
  private SensorEventListener tempListener = new SensorEventListener()
  {
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
      try
      {
        // Each event overwrites the previous value, so only the latest reading is kept.
        synchronized (GetDeviceInfo.this)
        {
          deviceInfo.put("cpuT", event.values[0]);
        }
      }
      catch (JSONException e)
      {
        logMessageWithException(4, "Failed to add to jMain", e);
      }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
  };
  

  
  /**
   * Returns null, never an empty string, when there is no number or permission is refused.
   */
  private String getPhoneNumber()
  {
    logInfo("getPhoneNumber()");

    String number = "";
    TelephonyManager telephonyManager;
    try
    {
      telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        number = telephonyManager.getLine1Number();
      }
    }
    catch (SecurityException se)
    {
      logMessageWithException(4, "Failed to get phone number", se);
      return null;
    }
    
    if (number == null || number.isEmpty()) return null;
    logMessage(2, "Phone number: " + number);
    return number;
  }

  /**
   * Codes: 3 permission missing (fine location, plus background location from API 29), 1 GPS
   * provider enabled, 2 disabled, 0 on an exception.
   */
  private int getGpsStatus()
  {
    try
    {
      if (Build.VERSION.SDK_INT >= 29) {
        if (!WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || !WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
          return 3;
        }
      } else if (!WheresMyAndroidUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
        return 3;
      }

      LocationManager lmanager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
      if (lmanager != null && lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      {
        return 1;
      }
      else
      {
        return 2;
      }
    }
    catch (Exception e)
    {
      logMessageWithException(4, "Failed to check gps enabled", e);
    }
    return 0;
  }
  
  private synchronized void collectDeviceInfo()
  {
    logInfo("--onHandle--");

    //mobile data and wifi
    try
    {
      deviceInfo.put("wDatS", WheresMyAndroidUtils.getWifiState(context));
    }
    catch (JSONException e)
    {
      logMessageWithException(4, "Failed to add to jMain", e);
    }
    try
    {
      deviceInfo.put("mDatS", WheresMyAndroidUtils.getMobileDataState(context));
    }
    catch (JSONException e)
    {
      logMessageWithException(4, "Failed to add to jMain", e);
    }
    // The prior wifi state is recorded so onDestroy can restore it.
    if (wifiManager.isWifiEnabled())
    {
      wifiWasEnabled = true;
    }
    else
    {
      logInfo("Enabling wifi");
      wifiWasEnabled = false;
      wifiManager.setWifiEnabled(true);
    }
    wifiManager.startScan();
    // Cached results from earlier scans fill wifiScan now, in case the timer fires before the new
    // scan completes.
    putWifiResults(wifiManager.getScanResults());
    
    startTempSensor();
    
    //battery stuff
    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    try
    {
      deviceInfo.put("batS", getBatteryState(batteryIntent));
      deviceInfo.put("batL", getBatteryLevel(batteryIntent));
      int batTemp = getBatteryTemp(batteryIntent);
      if (batTemp > Integer.MIN_VALUE) deviceInfo.put("batT", batTemp);
    }
    catch (JSONException e)
    {
      logMessageWithException(4, "Failed to add to jMain", e);
    }
    
    //phone number
    String phoneNumber = getPhoneNumber();
    if (phoneNumber != null)
    {
      try
      {
        deviceInfo.put("pn", phoneNumber);
      }
      catch (JSONException e)
      {
        logMessageWithException(4, "Failed to add to jMain", e);
      }
    }

    // GPS Status
    try
    {
      deviceInfo.put("gpsS", getGpsStatus());
    }
    catch (JSONException e)
    {
      logMessageWithException(4, "Failed to add to jMain", e);
    }
    
    // SSID and signal level are read only when wifi was already on before this run.
    if (wifiWasEnabled)
    {
      //wifi ssid
      try
      {
        WifiInfo conn = wifiManager.getConnectionInfo();
        String ssid = conn.getSSID();
        if (ssid != null)
        {
          // cleanup new android quotes
          if (ssid.contains("\"")) ssid = ssid.replace("\"", "");
          deviceInfo.put("wSsid", ssid);
        }
      }
      catch (Exception e)
      {
        logMessageWithException(3, "Failed to add wifi ssid", e);
      }
  
      //wifi signal level
      try
      {
        // RSSI is mapped into 10 buckets, 0 to 9.
        int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 10);
        deviceInfo.put("wSig", wifiLevel);
      }
      catch (Exception e)
      {
        logMessageWithException(3, "Failed to add wifi level", e);
      }
    }
  }
  
  /**
   * Builds "level,SSID" strings with level 0 to 9. Skips empty SSIDs, entries older than 25
   * minutes and exact duplicates. At most indices 0 to 20, i.e. 21 results, are examined.
   */
  @TargetApi(17)
  private synchronized void putWifiResults(List<ScanResult> results)
  {
    logInfo("putWifiResults()");

    long age;
    wifiScanResults = new JSONArray();
    
    for (int index = 0; index < results.size(); index++)
    {
      ScanResult result = results.get(index);
      if (result.SSID != null && !result.SSID.isEmpty())
      {
        age = 0;
        if (Build.VERSION.SDK_INT >= 17)
        {
          // timestamp is in microseconds since boot, so /1000 makes it comparable to
          // elapsedRealtime. For example, uptime 5,000,000 ms and timestamp 4,000,000,000 µs give
          // an age of 1,000,000 ms, about 16.7 minutes, so the entry is kept. Below API 17 the age
          // stays 0 and every entry passes.
          age = SystemClock.elapsedRealtime() - result.timestamp / 1000;
        }
        //25 min
        if (age < 1500000)
        {
          String sig = WifiManager.calculateSignalLevel(result.level, 10) + "," + result.SSID;
          logMessage(2, sig + "," + age);
          
          boolean dup = false;
          for (int i = 0; i < wifiScanResults.length(); i++)
          {
            // A duplicate is the same SSID in the same level bucket; the same SSID at another
            // level is kept.
            if (wifiScanResults.optString(i).equals(sig))
            {
              logMessage(3, "Wifi duplicate");
              dup = true;
            }
          }
          if (!dup) wifiScanResults.put(sig);
        }        
      }
      
      if(index >= 20)
      {
        logMessage(3, "Max results hit");
        break;
      }
    }
    
    try
    {
      deviceInfo.put("wifiScan", wifiScanResults);
    }
    catch (JSONException e)
    {
      logMessageWithException(4, "Failed to add to jMain", e);
    }
  }
  
  /**
   * After 10 seconds, whatever has been collected so far is sent and the service stops.
   */
  private void startWifiTimeout()
  {
    // A second start replaces the earlier run's timer, so that one does not send a second time.
    if (wifiTimeoutTimer != null) wifiTimeoutTimer.cancel();
    wifiTimeoutTimer = new Timer();
    wifiTimeoutTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        logMessage(3, "wifi timout timer hit");
        broadcastResults(deviceInfo);
        uploadToCommander();
        stopSelf();
      }
    }, 10000);
  }
  
  /**
   * Uploads only for a registered Commander account. deviceInfo is encrypted before it goes under
   * iData, and HTTPRequestService is asked for 4 retries.
   */
  private synchronized void uploadToCommander()
  {
    logInfo("uploadToCommander()");
    logInfo(deviceInfo.toString());
    if (!CommanderUtil.isRegistered(context))
    {
      logMessage(3, "not logged in");
      return;
    }

    String infoEnc = WheresMyAndroidUtils.encryptAes(deviceInfo.toString(), "diue");
    Intent upload = new Intent(this, HTTPRequestService.class);
    Bundle uploadExtras = new Bundle();
    
    SharedPreferences settings = AppUtils.getSettings(context);
    JSONObject postData = new JSONObject();
    try
    {
      postData.put("action", "uploadDeviceInfo");
      postData.put("userId", settings.getString("com-username", ""));
      postData.put("auth", settings.getString("com-auth", ""));
      postData.put("deviceId", CommanderUtil.getDeviceId(context));
      postData.put("iData", infoEnc);
    }
    catch (JSONException e)
    {
      // On failure, the partly filled request is still sent.
      logMessageWithException(4, "Unable to create request", e);
    }

    uploadExtras.putInt("com.telmevio.httpRequest.RETRY", 4);
    uploadExtras.putString("com.telmevio.httpRequest.URL", "https://upload-service.example/mobile_upload");
    uploadExtras.putString("com.telmevio.httpRequest.REQUEST_DATA", postData.toString());
    upload.putExtras(uploadExtras);
    startService(upload);
  }
  

}
