/*
 * Shows one switch that turns passive location updates on or off and stores the choice as
 * "passiveEnable". Each toggle goes through applyPassiveEnable, which requires elite billing,
 * location permission and CommanderUtil registration before starting updates, and forces the
 * switch off when one of these is missing. onCreate loads the stored value and applies it again at
 * once, and onPause saves the switch state.
 */
package com.elritec.wheresmyandroid.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.features.GpsPassiveReceiver;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class PassiveLocationMenu extends BaseMenu
{
	/**
	 * Static, so they are shared by all instances and replaced on each onCreate.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	private Context context;
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;
	private SwitchCompat enableSwitch;
	
	private void logMessage(int level, String msg) 
	{
		logMessageWithError(level, msg, null);
	}
	
	private void logMessageWithError(int level, String msg, Exception e) 
	{
		if (!debugLoaded) 
		{
			debugEnabled = AppUtils.getPreferences(this).getBoolean("enable_debug", FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.logAndPersist(this, level, "PassiveLocationMenu", msg, e, debugEnabled);
	}

	private void logInfo(String msg) 
	{
		logMessage(1, msg);
	}
	
	private void applyPassiveEnable()
	{
		if(BillingUtil.isElite(context))
		{
			// Checks permission without prompting (false, 0); when it is missing, the switch drops
			// back to off and nothing starts or stops.
			if(!WheresMyAndroidUtils.checkLocationPermissions(this, false, 0))
			{
				enableSwitch.setChecked(false);
				return;
			}
			if(enableSwitch.isChecked())
			{
				if(CommanderUtil.isRegistered(context))
				{
					// The start routine returns at once unless the setting is already stored
					saveSettings();
					WheresMyAndroidUtils.LocationUtils.startPassiveLocationUpdates(context);
				}
				else
				{
					Toast.makeText(context, R.string.commander_needed, Toast.LENGTH_SHORT).show();
					enableSwitch.setChecked(false);
				}
			}
			else
			{
				// Turning the switch off stops updates at once, but the stored preference changes
				// only when saveSettings runs in onPause.
				GpsPassiveReceiver.stopLocationUpdates(context);
			}
		}
		else
		{
			Toast.makeText(context, getString(R.string.need_elite_message), Toast.LENGTH_SHORT).show();
			enableSwitch.setChecked(false);
		}
	}
	
	private void loadSettings()
	{
		logInfo("--loadSettings()--");
		SharedPreferences pref = AppUtils.getPreferences(context);
		if(BillingUtil.isElite(context))
		{
			// An unset preference falls back to FlagConstants.defaultPassiveEnable; non-elite
			// users always see the switch off.
			enableSwitch.setChecked( pref.getBoolean("passiveEnable", FlagConstants.defaultPassiveEnable) );
		}
		else
		{
			enableSwitch.setChecked(false);
		}
	}
	
	private void saveSettings()
	{
		logInfo("--saveSettings--");
		if(BillingUtil.isElite(context))
		{
			SharedPreferences prefs = AppUtils.getPreferences(context);
			prefs.edit()
			.putBoolean("passiveEnable", enableSwitch.isChecked()).apply();
		}
		else
		{
			// Non-elite users get the default value stored, whatever the switch shows.
			SharedPreferences prefs = AppUtils.getPreferences(context);
			prefs.edit()
			.putBoolean("passiveEnable", FlagConstants.defaultPassiveEnable).apply();
		}
	}
	
	private void initAnalytics()
	{
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
	}
	
	@SuppressLint("NewApi")
	private void setupViews()
	{
		setContentView(R.layout.menu_passive_location);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.passive_location_menu_title);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		enableSwitch = (SwitchCompat) findViewById(R.id.passive_menu_enable_switch);
		enableSwitch.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				applyPassiveEnable();
			}
		});
		// Tapping the row toggles the switch by hand and applies it; tapping the switch itself has
		// already toggled it before applyPassiveEnable runs.
		View enableView = findViewById(R.id.passive_menu_enable_view);
		enableView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				enableSwitch.toggle();
				applyPassiveEnable();
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		logInfo("--onCreate--");
		context = this;
		
		// Setup views
		setupViews();
		
		// Load passive location setting
		loadSettings();
		
		// Re-applies the stored state, so opening this screen restarts updates if the setting is
		// on, or stops them if it is off.
		applyPassiveEnable();
		
		// Check location permissions
		WheresMyAndroidUtils.checkLocationPermissions(this, true, 43630);
		
		initAnalytics();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
       getMenuInflater().inflate(R.menu.feature_menus, menu);
       return true;
	}
    
    // Handle menu buttons
    // specifically supports help button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The help item opens an external support page through ACTION_VIEW.
		if (item.getItemId() == R.id.action_help) 
		{
			Intent i = new Intent();
	        i.setAction(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("http://appsupport.example/support-content.html?t=pasloc"));
	        startActivity(i);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
        logInfo("--onPause--");
        // Persists whatever the switch shows when the screen is left, including an off state set
        // through applyPassiveEnable.
        saveSettings();
    }
}
