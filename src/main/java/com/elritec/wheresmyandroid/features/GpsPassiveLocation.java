package com.elritec.wheresmyandroid.features;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils.LocationUtils;
import com.telmevio.commander.report.LocationRecord;

/**
 * One-off location capture for the passive location history (at boot). Listens to the enabled
 * providers until maxFixes fixes came in or timeoutSeconds passed, then stores the best fix with
 * its source, for GpsPassiveUpdater to upload. Stops itself.
 */
public class GpsPassiveLocation extends Service implements LocationListener {

    private String source;
    private int maxFixes;
    private int fixes = 0;
    private Location bestLocation;
    private LocationManager locationManager;
    private boolean running = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void startService(Context context, String source, int timeoutSeconds, int maxFixes) {
        Intent intent = new Intent(context, GpsPassiveLocation.class);
        intent.putExtra("com.telmevio.GpsPassiveLocation.SOURCE", source);
        intent.putExtra("com.telmevio.GpsPassiveLocation.TIMEOUT", timeoutSeconds);
        intent.putExtra("com.telmevio.GpsPassiveLocation.FIXES", maxFixes);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running || intent == null) {
            return START_NOT_STICKY;
        }
        if (!WheresMyAndroidUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            DebugLog.logWarning(this, "GpsPassiveLocation", "No location permission");
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        source = intent.getStringExtra("com.telmevio.GpsPassiveLocation.SOURCE");
        maxFixes = intent.getIntExtra("com.telmevio.GpsPassiveLocation.FIXES", 1);
        int timeoutSeconds = intent.getIntExtra("com.telmevio.GpsPassiveLocation.TIMEOUT", 60);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        } catch (SecurityException e) {
            DebugLog.logError(this, "GpsPassiveLocation", "Unable to start location updates", e);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                storeLocation();
            }
        }, timeoutSeconds * 1000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        bestLocation = LocationUtils.getBetterLocation(location, bestLocation);
        fixes++;
        if (fixes >= maxFixes) {
            storeLocation();
        }
    }

    private void storeLocation() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(this);

        LocationRecord record = new LocationRecord(this, bestLocation, source);
        if (record.isValid()) {
            LocationUtils.appendLocationHistory(this, record);
        } else {
            DebugLog.logWarning(this, "GpsPassiveLocation", "No location found");
        }
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
