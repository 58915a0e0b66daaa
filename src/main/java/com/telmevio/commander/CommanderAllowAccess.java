/*
 * Screen that asks whether remote access is allowed for this device and stores the answer through
 * CommanderUtil.setAccessAllowed. Both buttons record the choice and close the screen. During
 * setup, either answer continues to Finish; outside setup, yes opens CommanderManage and no just
 * closes. The intent action, read in onCreate with a main-menu default, chooses the route. Debug
 * logging reads its preference once and caches it, as the add-device screen does.
 */
package com.telmevio.commander;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.setupmenus.Finish;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class CommanderAllowAccess extends BaseMenu {

	private Context context;
	/**
	 * The launching intent's action, compared with the setup-menu action to pick the next screen.
	 */
	private String action;

	/**
	 * The debug preference is read on the first log call only and is reused after that.
	 */
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	
	private void logEvent(int level, String message) {
		logEventWithError(level, message, null);
	}

	private void logEventWithError(int level, String message, Exception e) {
		if (!debugLoaded) {
			SharedPreferences prefs = AppUtils.getPreferences(this);
			debugEnabled = prefs.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.logAndPersist(this, level, "CommanderAllowAccess", message, e, debugEnabled);
	}

	private void logLifecycle(String message) {
		logEvent(1, message);
	}

    private void initAnalytics() {
        // Analytics is skipped below Gingerbread, which leaves the static fields unset.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD) return;
	   	analytics = GoogleAnalytics.getInstance(this);
	   	tracker = analytics.newTracker(R.xml.analytics);
	   	tracker.enableAdvertisingIdCollection(true);
   }

   private void initViews() {
		// show this menu
		setContentView(R.layout.commander_allow_access);

		// the nice looking title/status bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView toolbarTextView = findViewById(R.id.toolbar_title_textview);
		toolbarTextView.setText(R.string.commander_allow_access_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.commander_allow_access_no_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Refusing stores access as not allowed. Outside setup, the screen simply closes.
	        	CommanderUtil.setAccessAllowed(context, false);
	        	if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
					Intent nextMenu = new Intent(context, Finish.class);
					startActivity(nextMenu);
	        	}
	        	finish();
	        }
		});

		findViewById(R.id.commander_allow_access_yes_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Allowing stores access as allowed. Outside setup, the user goes on to
	        	// CommanderManage rather than back.
	        	CommanderUtil.setAccessAllowed(context, true);
	        	if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
					Intent nextMenu = new Intent(context, Finish.class);
					startActivity(nextMenu);
				} else {
					Intent nextMenu = new Intent(context, CommanderManage.class);
					startActivity(nextMenu);
				}
	        	finish();
	        }
		});
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logLifecycle("--onCreate--");

        // set the main context
		context = this;
		Intent intent = getIntent();
		if (intent != null) {
			action = intent.getAction();
		}

		// call the default action to main menu, if null
		if (action == null) {
			// Falls back to the main-menu action, so both button handlers always compare against a
			// non-null action.
			action = "com.telmevio.ACTION_MAIN_MENU";
		}

		// Views are set up only after context and action are assigned, because the button
		// listeners read both.
		initViews();
    	initAnalytics();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feature_menus, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_help:
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Opens the support page for this feature in whatever app handles ACTION_VIEW.
            intent.setData(Uri.parse("http://support.example/support-content.html?t=commander"));
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		logLifecycle("--onPause--");
	}

	@Override
	public void onResume() {
		super.onResume();
		logLifecycle("--onResume--");
	}
}
