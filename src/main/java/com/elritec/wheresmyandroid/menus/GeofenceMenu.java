/*
 * A full-screen map editor for a single circular geofence, offered only when BillingUtil.isElite
 * passes. The user places the centre from GPS fixes and sets the radius with a seek bar. The
 * enable button then either asks for an expiry time and registers the fence through the Play
 * services GeofencingApi, or removes the active fence. The outcome of both requests reaches
 * onResult, which reads requestState to tell them apart and then persists the result in the shared
 * preferences. The stored keys also carry the centre, radius and last fix across onPause/onResume.
 * A local broadcast can flip the screen back to its editable state when the fence is disabled
 * elsewhere.
 */
package com.elritec.wheresmyandroid.menus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.GeofenceHelper;
import com.elritec.wheresmyandroid.features.GeofenceTransitionsService;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own GoogleApiClient callback and its own ResultCallback, so both add and
 * remove requests report back to the single onResult method.
 */
public class GeofenceMenu extends BaseMenu implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Shown by onResume when GPS is off; the screen cannot place a geofence without it.
     */
    public static class GpsEnableDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.geofence_menu_enable_gps_dialog_title);
            builder.setMessage(R.string.geofence_menu_enable_gps_dialog_summary);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only opens the system location settings; onResume runs again when the user
                    // returns and re-checks the provider.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Declining closes the whole screen, and the host activity is cast directly to
                // GeofenceMenu.
                public void onClick(DialogInterface dialog, int id) {
                    ((GeofenceMenu) getActivity()).finish();
                }
            });
            return builder.create();
        }
    }

    /**
     * Edits a duration shown as HH:MM across four one-digit TextViews, entered like a microwave
     * keypad where digits slide in from the right.
     */
    public static class TimePickerDialog extends DialogFragment {
        TextView hourOneView;
        TextView hourTwoView;
        TextView minuteOneView;
        TextView minuteTwoView;

        /**
         * True until the first key press, so the first digit or backspace clears the prefilled
         * previous duration instead of shifting it.
         */
        private boolean freshInput = true;

        /**
         * Shifts all digits one place left and puts the new digit in the last minute slot. For
         * example, from a fresh 00:30, pressing 1, 2, 3 and 4 gives 00:01, 00:12, 01:23 and then
         * 12:34.
         */
        public void appendDigit(int digit) {
            if (freshInput) {
                minuteTwoView.setText("0");
                minuteOneView.setText("0");
                hourTwoView.setText("0");
                hourOneView.setText("0");
                freshInput = false;
            }

            // all four digits are already filled
            if (!hourOneView.getText().toString().equals("0")) {
                return;
            }

            // Leading zeros don't fill a slot: after 0,1,2,3 the display is 01:23 and one more
            // digit is still accepted.
            hourOneView.setText(hourTwoView.getText().toString());
            hourTwoView.setText(minuteOneView.getText().toString());
            minuteOneView.setText(minuteTwoView.getText().toString());
            minuteTwoView.setText(String.valueOf(digit));
        }

        /**
         * Joins each pair of digits and converts to minutes. The minute pair is not capped at 59,
         * so 00:90 yields 90 and 12:34 yields 12*60+34 = 754.
         */
        public int getMinutesFromInput() {
            int hours = 0;
            int mins = 0;
            try {
                String hourInputOne = hourOneView.getText().toString();
                String hourInputTwo = hourTwoView.getText().toString();
                hours = Integer.parseInt(hourInputOne + hourInputTwo);

                String minuteInputOne = minuteOneView.getText().toString();
                String minuteInputTwo = minuteTwoView.getText().toString();
                mins = Integer.parseInt(minuteInputOne + minuteInputTwo);
            } catch (NumberFormatException e) {
                hours = 0;
            }
            // With the at most four digits the keypad allows, the result is at most 99*60+99 =
            // 6039 minutes.
            return (hours * 60) + mins;
        }

        /**
         * The reverse of appendDigit: every digit moves one place right and the first hour slot
         * becomes 0. For example, 12:34 becomes 01:23.
         */
        public void deleteDigit() {
            if (freshInput) {
                minuteTwoView.setText("0");
                minuteOneView.setText("0");
                hourTwoView.setText("0");
                hourOneView.setText("0");
                freshInput = false;
            }

            // The order matters: each slot copies from its left neighbour before that neighbour is
            // overwritten.
            minuteTwoView.setText(minuteOneView.getText());
            minuteOneView.setText(hourTwoView.getText());
            hourTwoView.setText(hourOneView.getText());
            hourOneView.setText("0");
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.geofence_time_layout, null);

            hourOneView = (TextView) (popupView
                    .findViewById(R.id.geofence_time_picker_entry_hour_one_tv));
            hourTwoView = (TextView) (popupView
                    .findViewById(R.id.geofence_time_picker_entry_hour_two_tv));
            minuteOneView = (TextView) (popupView
                    .findViewById(R.id.geofence_time_picker_entry_minute_one_tv));
            minuteTwoView = (TextView) (popupView
                    .findViewById(R.id.geofence_time_picker_entry_minute_two_tv));

            SharedPreferences sharedPrefs = AppUtils.getPreferences(getContext());
            // Prefills with the last duration the user confirmed, defaulting to 30 minutes. A
            // stored -1 means "no expiry" and falls through the check below to 00:00.
            int prevLength = sharedPrefs.getInt("geofenceExpirePrefTime", 30);

            int hours = 0;
            int mins = 0;

            // For example, 754 gives hours 12 and mins 34, while 30 gives 0 and 30.
            if (prevLength > 0) {
                hours = prevLength / 60;
                mins = prevLength % 60;
            }

            // Two-digit values are split character by character; single digits get a leading zero
            // slot.
            if (hours >= 10) {
                hourOneView.setText(String.valueOf(hours).substring(0, 1));
                hourTwoView.setText(String.valueOf(hours).substring(1, 2));
            } else {
                hourOneView.setText("0");
                hourTwoView.setText(String.valueOf(hours));
            }

            if (mins >= 10) {
                minuteOneView.setText(String.valueOf(mins).substring(0, 1));
                minuteTwoView.setText(String.valueOf(mins).substring(1, 2));
            } else {
                minuteOneView.setText("0");
                minuteTwoView.setText(String.valueOf(mins));
            }

            // Each of the ten keypad buttons just forwards its own digit to appendDigit.
            popupView.findViewById(R.id.keypad_0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(0);
                }
            });

            popupView.findViewById(R.id.keypad_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(1);
                }
            });

            popupView.findViewById(R.id.keypad_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(2);
                }
            });
            popupView.findViewById(R.id.keypad_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(3);
                }
            });
            popupView.findViewById(R.id.keypad_4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(4);
                }
            });
            popupView.findViewById(R.id.keypad_5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(5);
                }
            });
            popupView.findViewById(R.id.keypad_6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(6);
                }
            });
            popupView.findViewById(R.id.keypad_7).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(7);
                }
            });
            popupView.findViewById(R.id.keypad_8).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(8);
                }
            });
            popupView.findViewById(R.id.keypad_9).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(9);
                }
            });

            // Backspace shifts the digits right through deleteDigit.
            popupView.findViewById(R.id.geofence_time_picker_backspace_imageview)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDigit();
                        }
                    });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.geofence_time_picker_title);
            builder.setView(popupView);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A zero duration is treated the same as pressing the None button, so it leads
                    // to the no-expiry confirmation rather than a fence that expires at once.
                    int minutesInput  = getMinutesFromInput();

                    if (minutesInput == 0) {
                        ((GeofenceMenu) getActivity()).showNoneWarning();
                    } else {
                        SharedPreferences prefs = AppUtils.getPreferences(getContext());
                        prefs.edit().putInt("geofenceExpirePrefTime", minutesInput).apply();
                        // The product stays within int range because the minutes are capped at
                        // 6039 (about 362 million ms). For example, 30 minutes sets expiry to now
                        // + 1,800,000 ms.
                        long expireAtTime = System.currentTimeMillis() + (minutesInput * 60*1000);
                        ((GeofenceMenu) getActivity()).setExpireAtTime(expireAtTime);
                        ((GeofenceMenu)getActivity()).addGeofence();
                    }

                }
            });
            // Asks for confirmation through NoExpiryWarningDialog rather than adding a fence with
            // no expiry directly.
            builder.setNeutralButton(R.string.none, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((GeofenceMenu)getActivity()).showNoneWarning();
                }
            });
            // A null listener just dismisses the dialog and leaves the current state unchanged.
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Offered by onResume when Wi-Fi is off and no geofence is active; Yes switches Wi-Fi on
     * through the shared utility.
     */
    public static class WifiEnableDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.geofence_menu_enable_wifi_dialog_summary);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WheresMyAndroidUtils.setWifiEnabled(getContext(), true);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            return builder.create();
        }
    }

    /**
     * These are static, so every instance of the screen overwrites the same tracker in
     * initAnalytics.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    SeekBar radiusSeekBar;
    Button enableButton;
    ImageButton myLocationButton;
    TextView alertTextView;

    /**
     * currentLocation is the latest GPS fix from the listener or the saved preferences;
     * geofenceLocation is the chosen centre that addGeofence registers.
     */
    Location currentLocation;
    Location geofenceLocation;
    Marker locationMarker;
    Circle geofenceCircle;
    ProgressDialog progressDialog;
    /**
     * Non-null from the start of the initial 3-second location window until onPause cancels it.
     * onResume reads this to decide whether it may start the regular updates itself.
     */
    private Timer initialLocationTimer;
    GoogleMap map;

    /**
     * Kept between 200 and 10000 m by the seek bar listener; it is saved in saveSettings and
     * restored in loadSettings.
     */
    private int radiusMeters;
    /**
     * 1 while an add request is pending and 2 while a remove request is pending; onResult branches
     * on it. resetState sets it to 0.
     */
    private int requestState;

    /**
     * Cleared by resetState; getPendingIntent returns it when set and otherwise builds a fresh
     * one.
     */
    private PendingIntent pendingIntent;
    LocationManager locationManager;

    protected GoogleApiClient apiClient;

    /**
     * Absolute expiry time in epoch milliseconds for the next addGeofence call, or -1 for no
     * expiry. It is set by either dialog just before addGeofence.
     */
    private long expireAtTime;

    private Context context;

    /**
     * The debug flag is read from preferences once, on the first log call, and cached for the life
     * of the activity.
     */
    private boolean debugLoaded  = false;
    private boolean debugEnabled = false;

    /**
     * Gets the LocationManager lazily; the same lazy lookup is repeated in the other location
     * methods so any of them can run first.
     */
    private boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Only records the newest fix. Placing the marker is left to the initial timer, onMapReady and
     * the my-location button.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            log(0, "onLocationChanged");
            currentLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Restores the radius and any active fence from preferences. It also turns off a fence whose
     * expiry has passed, then sets the controls to match.
     */
    private void loadSettings() {
        logInfo("loadSettings()");
        SharedPreferences sharedPrefs = AppUtils.getPreferences(context);

        boolean geofenceEnabled = sharedPrefs.getBoolean("geofenceEnabled", false);

        radiusMeters = sharedPrefs.getInt("geofenceRadius", 300);

        // The seek bar shows half the radius, so the default 300 m sets progress 150.
        radiusSeekBar.setProgress(radiusMeters / 2);

        if (geofenceEnabled) {
            // Only a positive expiry can lapse. The -1 stored for "no expiry" and the default -1
            // both skip this branch.
            long old = sharedPrefs.getLong("geofenceExpireAtTime", -1);
            if (old > 0 && System.currentTimeMillis() > old) {
                log(3, "geofence has expired");
                GeofenceHelper.disableGeofence(context);
                geofenceEnabled = false;
            } else {
                String latitude  = sharedPrefs.getString("geofenceLat", null);
                String longitude = sharedPrefs.getString("geofenceLng", null);
                if (latitude != null && longitude != null) {
                    // The centre is also assigned here directly because setGeofenceLocation
                    // returns early until the map is ready. onMapReady later reads this field to
                    // draw it.
                    geofenceLocation = new Location(LocationManager.GPS_PROVIDER);
                    geofenceLocation.setLatitude(Double.parseDouble(latitude));
                    geofenceLocation.setLongitude(Double.parseDouble(longitude));
                    setGeofenceLocation(Double.parseDouble(latitude),
                            Double.parseDouble(longitude));
                }
            }
        }
        // Controls are editable only when no geofence is active.
        setEnabledState(!geofenceEnabled);
    }

    /**
     * Shows a progress dialog for 3 seconds while GPS requests updates as fast as possible. It
     * then places the marker at the best fix seen and switches to regular updates.
     */
    private void requestInitialLocation() throws SecurityException {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            log(4, "GPS is still disabled?");
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.geofence_menu_location_update_dialog_title);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        // Seeds currentLocation from the cached fix so a marker can appear at once, before any new
        // fix arrives.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (currentLocation != null) {
            setGeofenceLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        // Zero interval and zero distance ask for every fix during the short window.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                0, 0, locationListener);

        // TimerTask runs on a background thread, so the map and dialog work is posted back with
        // runOnUiThread.
        initialLocationTimer = new Timer();
        initialLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentLocation != null) {
                            setGeofenceLocation(currentLocation.getLatitude(),
                                    currentLocation.getLongitude());
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Registering the same listener again replaces the fast request with the
                        // slower 10 s / 5 m one.
                        startLocationUpdates();
                    }
                });
            }
        }, 3000);
    }

    /**
     * Regular tracking while the screen is visible; stopLocationUpdates undoes it in onPause.
     */
    private void startLocationUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            log(3, "GPS provider not enabled");
            return;
        }

        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000, 5, locationListener);
        } catch (SecurityException ex) {
            logWithException(3, "Don't have permission", ex);
        }
    }

    /**
     * If the manager was never created, no updates were ever requested, so there is nothing to
     * remove.
     */
    private void stopLocationUpdates() {
        if (locationManager == null) {
            return;
        }

        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException ex) {
            logWithException(3, "Don't have permission", ex);
        }
    }

    /**
     * Persists the last fix with its time so onResume can reuse it. The centre is not saved here;
     * only onResult stores it once a fence is added.
     */
    private void saveSettings() {
        logInfo("--saveSettings--");
        SharedPreferences settings = AppUtils.getPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        if (currentLocation != null) {
            editor.putString("geofenceCurrentLocLat", String.valueOf(currentLocation.getLatitude()));
            editor.putString("geofenceCurrentLocLng", String.valueOf(currentLocation.getLongitude()));
            // Uses the fix's own timestamp, not the save time, so the 45-second reuse window in
            // onResume counts from when the fix was taken.
            editor.putLong("geofenceCurrentLocTime", currentLocation.getTime());
        }

        editor.putInt("geofenceRadius", radiusMeters);

        editor.apply();

        logInfo("Save done");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logInfo("--onCreate--");

        // Kept so the anonymous listeners and dialogs can reach the activity without qualifying
        // this.
        context = this;

        // Without the entitlement the screen shows a message and closes before any view or API
        // client exists.
        if (!BillingUtil.isElite(this)) {
            Toast.makeText(context, R.string.need_elite_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must exist before onResume calls loadSettings and setEnabledState. resetState
        // builds the API client that onStart connects.
        initViews();
        WheresMyAndroidUtils.checkLocationPermissions(this,
                true, 43630);
        resetState();
        initAnalytics();
    }

    /**
     * Builds the analytics tracker from its XML configuration and turns on advertising id
     * collection; it is skipped on API levels below 9.
     */
    private void initAnalytics() {
        if (Build.VERSION.SDK_INT < 9) {
            return;
        }

        analytics = GoogleAnalytics.getInstance(this);

        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Drops any cached PendingIntent, clears the pending request state and makes a new API client.
     */
    private void resetState() {
        pendingIntent = null;
        requestState = 0;
        buildApiClient();
    }
    
    /**
     * Wires the toolbar, seek bar, buttons and map. The map arrives asynchronously, so every map
     * call elsewhere checks map for null first.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        setContentView(R.layout.menu_geofence);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        ((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.geofence_menu_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        radiusSeekBar = (SeekBar) findViewById(R.id.geofence_menu_radius_seekbar);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int startProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is doubled and clamped: progress 50 gives 100 m, raised to 200;
                // progress 5000 gives the 10000 m cap; progress 400 gives 800 m.
                int progressRadius = progress * 2;
                if (progressRadius < 200) {
                    radiusMeters = 200;
                } else if (progressRadius > 10000) {
                    radiusMeters = 10000;
                } else {
                    radiusMeters = progressRadius;
                }

                // Progress can change from loadSettings before the map is ready; the circle is
                // drawn later by setGeofenceLocation.
                if (map == null) {
                    return;
                }

                drawGeofenceCircle(radiusMeters);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The fill is hidden while dragging and restored on release.
                if (geofenceCircle != null) {
                    geofenceCircle.setFillColor(Color.TRANSPARENT);
                }
                startProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (geofenceCircle != null) {
                    geofenceCircle.setFillColor(0x80FF9800);
                }

                // The camera only zooms out when the radius grew during the drag, so a larger
                // circle stays in view. A smaller circle is left at the current zoom.
                if (seekBar.getProgress() > startProgress) {
                    if (map != null && geofenceLocation != null) {
                        LatLng latLng = new LatLng(geofenceLocation.getLatitude(),
                                geofenceLocation.getLongitude());
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                                zoomForRadius(radiusMeters)));
                    }
                }

                // A warning toast for radii under 500 m; the value is still kept.
                if (radiusMeters < 500) {
                    Toast.makeText(getApplicationContext(),
                            R.string.geofence_menu_raduis_to_small, Toast.LENGTH_LONG).show();
                }
            }
        });
        radiusSeekBar.setMax(5000); // progress is doubled, giving a maximum radius of 10000 m

        enableButton = (Button) findViewById(R.id.geofence_menu_enable_button);
        // The button's meaning follows the stored enabled flag rather than its label.
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = AppUtils.getPreferences(context);

                boolean geofenceEnabled = sharedPrefs.getBoolean("geofenceEnabled", false);
                if (!geofenceEnabled) {
                    new TimePickerDialog().show(
                            getSupportFragmentManager(),
                            "WMD-Time-Picker");
                } else {
                    stopGeofencing();
                }
            }
        });

        myLocationButton = (ImageButton) findViewById(R.id.geofence_menu_my_location_button);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = AppUtils.getPreferences(context);

                boolean enabled = sharedPrefs.getBoolean("geofenceEnabled", false);
                // The centre can only be moved while no fence is active, and only once a fix
                // exists.
                if (!enabled) {
                    if (currentLocation == null) {
                        return;
                    }
                    setGeofenceLocation(currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                }
            }
        });

        alertTextView = (TextView) findViewById(R.id.geofence_menu_enabled_alert_textview);

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.geofence_menu_map);

        // Prefers the stored fence centre from loadSettings and falls back to the current fix,
        // because calls to setGeofenceLocation before this point did nothing.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                UiSettings settings = map.getUiSettings();
                settings.setMapToolbarEnabled(false);
                settings.setCompassEnabled(false);
                settings.setRotateGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(false);

                if (geofenceLocation != null) {
                    setGeofenceLocation(geofenceLocation.getLatitude(),
                            geofenceLocation.getLongitude());
                } else if (currentLocation != null) {
                    setGeofenceLocation(currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geofence, menu);
        return true;
    }

    /**
     * The help item opens a web page in the browser, and the second item opens the screen for
     * actions taken when the fence triggers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://help.example/support-content.html?t=geofence"));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_geofence_actions) {
            startActivity(new Intent(context, AutoTheftDetectionActionsMenu.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onResume and unregistered in onPause, so the broadcast only updates the
     * controls while the screen is in front.
     */
    private void registerReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(geofenceReceiver,
                    new IntentFilter("com.telmevio.GeofenceMenu.BROADCAST"));
        } catch (Exception e) {
            logWithException(4, "Unable to reg broadcast", e);
        }
    }

    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(geofenceReceiver);
        } catch (Exception e) {
            logWithException(4, "Unable to un-reg broadcast", e);
        }
    }

    /**
     * Saving currentLocation here is what lets onResume reuse it within 45 seconds. An initial
     * window still open ends here; onResume starts one again if no location came.
     */
    @Override
    public void onPause() {
        super.onPause();
        logInfo("--onPause--");
        unregisterReceiver();
        if (initialLocationTimer != null) {
            initialLocationTimer.cancel();
            initialLocationTimer = null;
            // A progress dialog always exists while the timer does, because requestInitialLocation
            // shows the dialog before creating the timer.
            progressDialog.dismiss();
        }
        stopLocationUpdates();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("--onResume--");

        registerReceiver();
        // loadSettings runs first so an active fence is known before the location logic below
        // decides whether to move the marker.
        loadSettings();

        SharedPreferences sharedPrefs = AppUtils.getPreferences(context);
        long lastLocTime = sharedPrefs.getLong("geofenceCurrentLocTime", 0);
        if (lastLocTime != 0) {
            // A fix saved at time t is reused while now is before t + 45000 ms. For example, a fix
            // 30 s old is reused, while one 50 s old falls through to a fresh request.
            if ((lastLocTime + (45 * 1000)) > System.currentTimeMillis()) {
                log(2, "We can use last location ");
                String lastLat = sharedPrefs.getString("geofenceCurrentLocLat", null);
                String lastLong = sharedPrefs.getString("geofenceCurrentLocLng", null);
                if (lastLat != null && lastLong != null) {
                    try {
                        currentLocation = new Location(LocationManager.GPS_PROVIDER);
                        currentLocation.setLatitude(Double.parseDouble(lastLat));
                        currentLocation.setLongitude(Double.parseDouble(lastLong));
                        currentLocation.setTime(lastLocTime);
                    } catch (NumberFormatException ex) {
                        currentLocation = null;
                    }
                }
            }
        }

        // Nothing location-related starts until the permission check passes.
        if (WheresMyAndroidUtils.checkLocationPermissions(this, false, 0)) {
            if (!isGpsEnabled()) {
                // One still open from before a pause or rotation is not shown twice.
                if (getSupportFragmentManager().findFragmentByTag("WMD-Enable-GPS") == null) {
                    new GpsEnableDialog().show(getSupportFragmentManager(), "WMD-Enable-GPS");
                }
            } else {
                // With an active fence the marker stays at the stored centre instead of following
                // the device.
                if (!sharedPrefs.getBoolean("geofenceEnabled", false)) {
                    if (currentLocation == null) {
                        try {
                            requestInitialLocation();
                        } catch (SecurityException ex) {

                        }
                    } else {
                        setGeofenceLocation(currentLocation.getLatitude(),
                                currentLocation.getLongitude());
                    }
                }
                // During the initial window its timer starts these updates when the window ends.
                if (initialLocationTimer == null) {
                    startLocationUpdates();
                }
            }

            // Wi-Fi is only suggested while setting up a new fence, and a dialog already showing
            // is not stacked again.
            if (WheresMyAndroidUtils.getWifiState(context) == WifiManager.WIFI_STATE_DISABLED) {
                if (!sharedPrefs.getBoolean("geofenceEnabled", false)
                        && getSupportFragmentManager().findFragmentByTag("WMD-Enable-Wifi") == null) {
                    new WifiEnableDialog().show(getSupportFragmentManager(), "WMD-Enable-Wifi");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client lives from onStart to onStop. Add and remove requests are refused with a
        // toast when it is not connected.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    /**
     * All three client callbacks go to this activity, and only the location services API is added.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Wraps the single geofence in a one-element list for the request builder.
     */
    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        ArrayList<Geofence> geofenceList = new ArrayList<>();
        geofenceList.add(geofence);
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * The circle follows the marker's position, so nothing is drawn until setGeofenceLocation has
     * created the marker. After that, one circle is reused and only moved and resized.
     */
    private void drawGeofenceCircle(double radius) {
        if (locationMarker == null) {
            return;
        }

        if (geofenceCircle == null) {
            geofenceCircle = map.addCircle(new CircleOptions()
                    .center(locationMarker.getPosition())
                    .radius(radius)
                    .strokeColor(0xFFFF9800)
                    .strokeWidth(6.0f)
                    .fillColor(0x80FF9800));

        } else {
            geofenceCircle.setCenter(locationMarker.getPosition());
            geofenceCircle.setRadius(radius);
        }
    }

    /**
     * Creating geofenceLocation only after the map check means that, before the map is ready, this
     * call leaves the stored centre unchanged.
     */
    private void setGeofenceLocation(double latitude, double longitude) {
        if (map == null) {
            return;
        }

        geofenceLocation = new Location(LocationManager.GPS_PROVIDER);
        geofenceLocation.setLatitude(latitude);
        geofenceLocation.setLongitude(longitude);
        LatLng latLng = new LatLng(latitude, longitude);

        if (locationMarker == null) {
            locationMarker = map.addMarker(new MarkerOptions()
                    .title("Geofence")
                    .position(latLng)
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            BitmapDescriptorFactory.HUE_ORANGE)));
        } else {
            locationMarker.setPosition(latLng);
        }

        // The zoom comes from the current radius, so the whole circle fits the view.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomForRadius(radiusMeters)));
        drawGeofenceCircle(radiusMeters);
    }

    /**
     * Maps a radius to a map zoom level, one step out each time the radius roughly doubles. For
     * example, 200 m gives 16, 300 m gives 15, 2000 m gives 13 and 10000 m gives 10.
     */
    private int zoomForRadius(double radius) {
        if (radius < 300) {
            return 16;
        } else if (radius < 600) {
            return 15;
        } else if (radius < 1250) {
            return 14;
        } else if (radius < 2500) {
            return 13;
        } else if (radius < 5000) {
            return 12;
        } else if (radius < 10000) {
            return 11;
        } else {
            return 10;
        }
    }

    /**
     * Only logged; requests check isConnected themselves when they are made.
     */
    @Override
    public void onConnected(Bundle bundle) {
        logInfo("Connected to GoogleApiClient");
    }

    @Override
    public void onConnectionSuspended(int i) {
        log(3, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log(4, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    /**
     * Only logs; the user gets no feedback when a request fails for this reason.
     */
    private void handleLocationPermissionError(SecurityException ex) {
        logWithException(4, "Invalid location permission. "
                + "You need to use "
                + "ACCESS_FINE_LOCATION with geofences", ex);
    }

    /**
     * Removes the fence by its PendingIntent. Success is handled in onResult under requestState 2,
     * which clears the stored state and re-enables the controls.
     */
    private void stopGeofencing() {
        if (!apiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.geofence_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the request so onResult knows which operation this result belongs to.
        requestState = 2;

        try {
            LocationServices.GeofencingApi.removeGeofences(apiClient,
                    getPendingIntent()).setResultCallback(this);
        } catch (SecurityException ex) {
            handleLocationPermissionError(ex);
        }
    }

    /**
     * Called from the dialogs after they set expireAtTime. The fence uses the current centre,
     * radius and expiry, and success is persisted in onResult under requestState 1.
     */
    private void addGeofence() {
        if (!apiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.geofence_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        requestState = 1;

        if (geofenceLocation == null) {
            Toast.makeText(this, "No geofence location set.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A fixed request id, so each new registration uses the same identifier.
        Geofence geofence = GeofenceHelper.createGeofence(
                "wmd_stolen_geofence",
                geofenceLocation.getLatitude(),
                geofenceLocation.getLongitude(),
                radiusMeters, getExpireAtTime());

        try {
            GeofencingRequest request = buildGeofencingRequest(geofence);
            LocationServices.GeofencingApi.addGeofences(apiClient, request,
                    getPendingIntent()).setResultCallback(this);
        } catch (SecurityException ex) {
            handleLocationPermissionError(ex);
        }
    }

    /**
     * Another component can send this local broadcast with the disable extra set to true; the
     * controls are then unlocked without re-reading preferences.
     */
    private BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    boolean shouldDisableMenu = bundle.getBoolean(
                            "com.telmevio.GeofenceMenu.DISABLE_GEOFENCE");
                    if (shouldDisableMenu) {
                        setEnabledState(true);
                    }
                }
            }
        }
    };

    /**
     * true means editing mode with no active fence; false locks radius and centre and shows the
     * alert text.
     */
    private void setEnabledState(boolean enable) {
        if (enable) {
            enableButton.setText(getString(R.string.enable));
            radiusSeekBar.setEnabled(true);
            myLocationButton.setEnabled(true);
            alertTextView.setVisibility(View.GONE);
        } else {
            enableButton.setText(getString(R.string.disable));
            radiusSeekBar.setEnabled(false);
            myLocationButton.setEnabled(false);
            alertTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same service intent with request code 0 is used for both add and remove, and
     * PendingIntents with equal intent and request code match. Removal therefore targets the one
     * used when adding.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsService.class);
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The fence is only marked enabled in preferences after Play services confirms it, so a failed
     * add leaves the stored state untouched.
     */
    public void onResult(Status status) {
        if (status.isSuccess()) {
            if (requestState == 1) {
                if (geofenceLocation != null) {
                    long time = getExpireAtTime();
                    // Stores the centre and expiry that loadSettings later reads to redraw the
                    // fence and check expiry.
                    AppUtils.getPreferences(context).edit()
                            .putBoolean("geofenceEnabled", true)
                            .putString("geofenceLat",
                                    String.valueOf(geofenceLocation.getLatitude()))
                            .putString("geofenceLng",
                                    String.valueOf(geofenceLocation.getLongitude()))
                            .putLong("geofenceExpireAtTime", time)
                            .apply();

                    Toast.makeText(context, R.string.geofence_menu_enabled_toast,
                            Toast.LENGTH_SHORT).show();
                    setEnabledState(false);
                    // The notification and alarm get the same expiry, including -1 for no expiry.
                    GeofenceHelper.showGeofenceNotification(context, time);
                    GeofenceHelper.scheduleGeofenceAlarm(context, time);
                }
            } else if (requestState == 2) {
                // Clearing the stored state after a removal is delegated to GeofenceHelper, the
                // same call loadSettings uses for an expired fence.
                GeofenceHelper.disableGeofence(context);
                Toast.makeText(context, R.string.geofence_menu_disabled_toast,
                        Toast.LENGTH_SHORT).show();
                setEnabledState(true);
            }
        } else {
            // Failures are only logged, with a message looked up from the status code; the
            // controls stay as they were.
            log(3, GeofenceHelper.getGeofenceErrorMessage(this, status.getStatusCode()));
        }
    }

    /**
     * Confirms adding a fence that never expires; it is reached from the None button or from a
     * zero duration.
     */
    public static class NoExpiryWarningDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.geofence_time_picker_none_warning);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = AppUtils.getPreferences(getContext());
                    // -1 becomes the prefill for the next time picker, which shows it as 00:00,
                    // and loadSettings never treats it as expired.
                    prefs.edit().putInt("geofenceExpirePrefTime", -1).apply();

                    ((GeofenceMenu)getActivity()).setExpireAtTime(-1);
                    ((GeofenceMenu)getActivity()).addGeofence();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Public so the time picker, which only has its host activity, can open the warning.
     */
    public void showNoneWarning() {
        new NoExpiryWarningDialog().show(getSupportFragmentManager(), "WMD-Time-Picker-Warning");
    }

    private long getExpireAtTime() {
        return expireAtTime;
    }

    private void setExpireAtTime(long time) {
        expireAtTime = time;
    }

    private void log(int logLevel, String message) {
        logWithException(logLevel, message, null);
    }

    /**
     * Every log call funnels through here. The tag is fixed, and the cached debug flag is passed
     * to DebugLog along with the message.
     */
    private void logWithException(int logLevel, String message, Exception ex) {
        if (!debugLoaded) {
            SharedPreferences sharedPrefs = AppUtils.getPreferences(this);
            debugEnabled = sharedPrefs.getBoolean("enable_debug",
                    FlagConstants.flagResolved);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, logLevel, "GeofenceMenu",
                message, ex, debugEnabled);
    }

    /**
     * Logs at level 1 with no exception.
     */
    private void logInfo(String message) {
        log(1, message);
    }
}
