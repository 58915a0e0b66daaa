/*
 * Shows the saved response log as a list, newest entry first, behind a short loading dialog.
 * onCreate builds the toolbar and buttons, then posts a delayed load that reads the "response_log"
 * preference, splits it on "~", and prepends each non-empty piece to logEntries, rebuilding the
 * list adapter each time. Clearing removes the preference and reloads, so the empty-log message
 * appears. onDestroy cancels any pending load before dismissing the dialog.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ActivityLog extends BaseMenu
{
    /**
     * Set on the first log call so that the "enable_debug" preference is read at most once per
     * activity instance.
     */
    private boolean debugLoaded = false;

    private boolean debugEnabled = false;

    ProgressDialog progressDialog;
    private final Handler loadHandler = new Handler();
    public static GoogleAnalytics analytics;
	public static Tracker tracker;

	private ListView listView;
	private final ArrayList<String> logEntries = new ArrayList<String>();


    private void logLevel(int priority, String message) {
        log(priority, message, null);
    }

    /**
     * Because the flag is cached, a change to "enable_debug" is not seen until a new instance of
     * this screen is created.
     */
    private void log(int priority, String message, Exception e) {
        if (!this.debugLoaded) {
            this.debugEnabled =
                    AppUtils.getPrefs(this).getBoolean("enable_debug", FlagConstants.DEBUG_RESOLVED);
            this.debugLoaded = true;
        }
        DebugLog.logAndPersist(this, priority, "ActivityLog", message, e, this.debugEnabled);
    }

	private void logEvent(String message)
	{
        logLevel(1, message);
	}

	/**
	 * Each message goes in at index 0, so stored order is reversed: "a~b~c" shows c, b, a. Empty
	 * messages are dropped.
	 */
	private void addLogEntry(String message)
	{
		if(message.equalsIgnoreCase(""))
			return;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_expandable_list_item_2, this.logEntries);
		logEntries.add(0, message);
		adapter.notifyDataSetChanged();
		// A fresh adapter is set for every added entry, so loading n entries builds n adapters.
		this.refreshList();
	}

	private void clearLog()
	{
		logEvent("clearLog");

		logEntries.clear();
		refreshList();
		// With the preference removed, the loadLog call below takes its null branch and lists only
		// the empty-log message.
		AppUtils.getPrefs(this).edit().remove("response_log").apply();
		loadLog();
	}

	private void refreshList()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_expandable_list_item_2, this.logEntries);
		listView.setAdapter(adapter);
	}

    private void showLoadingDialog() {
        progressDialog = ProgressDialog.show(this, getString(R.string.advanced_menu_activity_log_title), getString(R.string.please_wait), true);
        progressDialog.show();
        // The log loads 1000 ms after the dialog appears, on this thread's Handler, and the dialog
        // is dismissed only after loading finishes, or when the screen goes first.
        loadHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                loadLog();
                progressDialog.dismiss();
            }
        }, 1000L);
    }

	private void initAnalytics() {
        // Analytics is skipped on API levels below 9, leaving analytics and tracker null there.
        if(Build.VERSION.SDK_INT < 9)
            return;

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

	private void setupViews() {
		setContentView(R.layout.menu_activity_log);

       // Find the toolbar view inside the activity layout
       Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
       // Sets the Toolbar to act as the ActionBar for this Activity window.
       mActionBarToolbar.setTitle("");
       ((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.advanced_menu_activity_log_title);

       setSupportActionBar(mActionBarToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Leave room at the bottom when ads are shown
        if(BillingUtil.hasAds(this)) {
            LinearLayout listLayout = (LinearLayout) this.findViewById(R.id.log_listview_layout);
            // setPadding takes pixels, so this bottom gap is 50 px whatever the screen density.
            listLayout.setPadding(listLayout.getPaddingLeft(), listLayout.getPaddingTop(), listLayout.getPaddingRight(), 50);

            LinearLayout buttonsLayout = (LinearLayout) this.findViewById(R.id.log_buttons);
            buttonsLayout.setPadding(buttonsLayout.getPaddingLeft(), buttonsLayout.getPaddingTop(), buttonsLayout.getPaddingRight(), 0);
        }

		this.listView = (ListView)findViewById(R.id.listView);

		findViewById(R.id.activity_log_menu_back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logEvent("backButton");
				ActivityLog.this.finish();
			}
		});


		findViewById(R.id.activity_log_menu_clear_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                logEvent("clearLog");
				clearLog();
			}
		});
	}
	
	
	public void loadLog()
	{
		logEvent("loadList");
        // Clearing first lets loadLog run again, as clearLog does, without duplicating entries.
        logEntries.clear();

		String responseLog =
				AppUtils.getPrefs(this).getString("response_log", null);

		if(responseLog != null)
		{
			// split drops trailing empty pieces but keeps leading or doubled ones, which the check
			// below skips: "~a~~b" gives "", "a", "", "b" and shows b, a.
			String [] splitString = responseLog.split("~");
			for(int i = 0; i < splitString.length; i++)
			{
				if(!splitString[i].equalsIgnoreCase(""))
					addLogEntry(splitString[i]);
			}
		}else
		{
			// The empty-log message is added like any other entry, so it appears as a single list
			// row.
			addLogEntry((String) getText(R.string.activity_log_empty));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logEvent("--onCreate--");

		setupViews();
        // Called after setupViews because the delayed loadLog needs listView to be set.
        showLoadingDialog();
		initAnalytics();
	}

	@Override
	protected void onDestroy()
	{
		// Removing the pending Runnable stops loadLog and its dismiss from running after the
		// screen is gone; the dialog is then dismissed here instead.
		loadHandler.removeCallbacksAndMessages(null);
		progressDialog.dismiss();
		super.onDestroy();
	}
}
