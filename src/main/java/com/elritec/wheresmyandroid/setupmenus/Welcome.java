/*
 * First setup page: shows a welcome screen, stores a measurement unit and an SMS-related flag in
 * preferences, starts analytics, and sends the user on to the permissions page or straight to the
 * main menu depending on API level. Tapping the toolbar skips setup by storing setup_shown, which
 * also makes both setup pages close themselves in onResume.
 */
package com.elritec.wheresmyandroid.setupmenus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.Analytics;
import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderMainMenu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class Welcome extends BaseMenu
{
	private Context context;

	// Analytics
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * API 23 and later go to Permissions for runtime requests. Older versions, which grant
	 * permissions at install time, go straight to CommanderMainMenu with the setup action.
	 */
	private void openNextSetupPage()
	{
	    // Request permissions, if required, on Android 6 and above
		if(Build.VERSION.SDK_INT >= 23)
		{
	        Intent permissions = new Intent(context, Permissions.class);
	        startActivity(permissions);
		}
		else
		{
		    Intent intent = new Intent(context, CommanderMainMenu.class);
		    intent.setAction("com.telmevio.ACTION_SETUP_MENU");
		    startActivity(intent);
		}
	}
	
	private void initAnalytics()
	{
		// Below API 9 the static analytics and tracker fields are left unset.
		if(Build.VERSION.SDK_INT < 9)
		{
			return;			
		}
    	
		// Obtain the shared Tracker instance.
		Welcome.analytics = GoogleAnalytics.getInstance(this);
		// The tracker is static and shared as Welcome.tracker; it is created again on every
		// onCreate of this page.
		Welcome.tracker = Welcome.analytics.newTracker(R.xml.analytics);
		Welcome.tracker.enableAdvertisingIdCollection(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    context = this;
	    
	    setContentView(R.layout.setup_welcome);
	    
	    // Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            // Set the setup shown preference
	            SharedPreferences prefs = AppUtils.getPreferences(context);
	            // commit() writes synchronously, so the flag is stored before MainMenu starts;
	            // finish() then removes this page from the back stack.
	            prefs.edit().putBoolean("setup_shown", true).commit();

	            // Launch main menu
	            startActivity(new Intent(context, MainMenu.class));
				finish();
	        }
	    });
		TextView textView = findViewById(R.id.toolbar_title_textview);
		textView.setText(R.string.setup_page_welcome_title);
		setSupportActionBar(toolbar);
		
		// Only show the wave icon on screens taller than 480dp.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: 1920 px at density 3.0 is 640 dp, so the icon is shown; 800 px at density 2.0
		// is 400 dp, so the image view does not get this drawable.
		float heightDp = metrics.heightPixels / metrics.density;
		if(heightDp > 480)
		{
			ImageView imageView = findViewById(R.id.setup_welcome_image_view);
			imageView.setImageResource(R.drawable.wave_icon);
		}

	    // Show page number
	    if(Build.VERSION.SDK_INT < 23)
	    {
	    	TextView indexView = findViewById(R.id.setup_page_number);
	    	indexView.setText(String.format(getString(R.string.setup_page_number), 1, 3));
	    }
	    else
	    {
	    	TextView indexView = findViewById(R.id.setup_page_number);
	    	indexView.setText(String.format(getString(R.string.setup_page_number), 1, 4));
	    }

		findViewById(R.id.setup_next_button).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openNextSetupPage();
				}
			});
		
		// Set measurement system to Imperial if the user lives in the US; assume metric otherwise.
		String measurement = "metric";
        Locale locale = Locale.getDefault();
        // Only an exact language and country match counts: en_US gives "us", while en_GB or es_US
        // stays "metric". The value is written on every creation of this page.
        if(locale.equals(Locale.US))
        {
            measurement = "us";
        }

        // Set the proper user's measurement unit
        SharedPreferences prefs = AppUtils.getPreferences(context);
        prefs.edit().putString("measure_unit", measurement).apply();
        
		// Analytics
    	initAnalytics();
    	// initAnalytics runs first so that the static tracker is assigned before the event is
    	// sent.
    	Analytics.sendEvent(Welcome.tracker, "setup", "init_setup", "start_setup");

		// Mark the SMS deprecation e-mail as already sent for new setups.
		prefs.edit().putBoolean("sms-dep-email-send", true).apply();
	}

	@Override
	protected void onResume()
	{
	    super.onResume();

	    // Setup has already been completed - close this page.
	    SharedPreferences prefs = AppUtils.getPreferences(context);
	    // Same check as Permissions.onResume: after the toolbar skip, coming back here finishes
	    // this page.
	    if(prefs.getBoolean("setup_shown", false))
	    {
	    	finish();
	    }
	}
}
