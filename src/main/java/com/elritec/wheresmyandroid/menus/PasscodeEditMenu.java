/*
 * Runs a four-digit passcode keypad in one of three modes chosen by the "TYPE" extra: 0 sets a new
 * passcode, 1 confirms it, and 2 checks a login. In edit mode, Enter starts a second instance of
 * this activity in confirm mode, passing the first entry as "CONFIRM". That instance returns
 * RESULT_OK only on a match, and onActivityResult in the edit instance then stores the passcode.
 * Login mode accepts the saved passcode, or a temporary code that "forgot" emails and that stays
 * valid for 20 minutes. Each wrong login counts toward an optional trigger threshold.
 */
package com.elritec.wheresmyandroid.menus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.Analytics;
import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class PasscodeEditMenu extends BaseMenu 
{
	/**
	 * Static, so every instance shares them; each onCreate replaces them through initAnalytics,
	 * and they stay null until that runs on a supported SDK.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	private Context context;
	/**
	 * Lets the "enable_debug" preference be read once, on the first log call, and then reused.
	 */
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;
	
	// 0 = edit, 1 = confirm, 2 = login
	private int passcodeType = 0;
	private TextView descriptionText;
	
	/**
	 * Holds at most four digits because every key handler checks the length first; confirmPasscode
	 * is the "CONFIRM" extra, which only the confirm instance receives, so it is null in other
	 * modes.
	 */
	private String enteredPasscode = "";
	private String confirmPasscode = "";
	/**
	 * Counts wrong logins for this activity instance only, so a new instance starts again from
	 * zero against the trigger threshold.
	 */
	private int failedAttempts = 0;
	
	private void logMessage(int level, String msg) 
	{
		logMessageWithError(level, msg, null);
	}
	
	private void logMessageWithError(int level, String msg, Exception e) 
	{
		if (!debugLoaded) 
		{
			// An unset preference falls back to FlagConstants.flagResolved.
			debugEnabled = AppUtils.getPreferences(this).getBoolean("enable_debug", FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.logAndPersist(this, level, "PasscodeEditMenu", msg, e, debugEnabled);
	}

	private void logInfo(String msg) 
	{
		logMessage(1, msg);
	}
	
	// clear error text if message is currently showing
	private void clearErrorText()
	{
		// Once any login has failed, every key press blanks the description text, which removes
		// the bad-login message.
		if(failedAttempts > 0)
			descriptionText.setText("");
	}
	
	private void refreshMaskedPasscode() 
	{
		// Draws one asterisk per entered digit, so "381" shows as "***" and the digits never
		// appear on screen.
		String mask = "";
		for(int i = 0; i < enteredPasscode.length(); i++)
		{
			mask += "*";
		}
		TextView textField = (TextView)findViewById(R.id.passcode_menu_edit_textbox);
		textField.setText(mask);
	}
	
	private void savePasscode(String passcode)
	{
		// Also writes last_login_time, the same key that handleCorrectPasscode updates after a
		// good login.
		AppUtils.getPreferences(context).edit()
			.putString("saved_passcode", passcode)
			.putLong("last_login_time", System.currentTimeMillis())
			.apply();
		Toast.makeText(context, getString(R.string.passcode_menu_edit_passcode_set), Toast.LENGTH_SHORT).show();
	}
	
	private void initAnalytics()
	{
		// Below this SDK level tracker keeps its previous static value, which is null in a fresh
		// process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.analytics);
			tracker.enableAdvertisingIdCollection(true);
		}
	}
	
	private void setupKeypad()
	{
		// Every digit key follows the same pattern: a fifth press is ignored, yet the mask is
		// still redrawn and the error text cleared.
		findViewById(R.id.keypad_1).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 1 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "1";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_2).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 2 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "2";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_3).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 3 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "3";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_4).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 4 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "4";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_5).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 5 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "5";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_6).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 6 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "6";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_7).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 7 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "7";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_8).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 8 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "8";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_9).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 9 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "9";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.keypad_0).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button 0 clicked");
				if(enteredPasscode.length() < 4)
					enteredPasscode += "0";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
		
		findViewById(R.id.passcode_menu_keypad_enter_button).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("Button enter clicked");
				switch(passcodeType)
				{
					case 0: // edit
						// Because digit keys stop at four, this check means exactly four digits
						// are needed to move on.
						if(enteredPasscode.length() < 4)
						{
							Toast.makeText(context, getString(R.string.passcode_menu_edit_error_short), Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Request code 1 is what onActivityResult matches; the child gets the
							// first entry so it can compare the second one without reading
							// preferences.
							Intent confirmPasscode = new Intent(context, PasscodeEditMenu.class);
							Bundle b = new Bundle();
							b.putInt("TYPE", 1);
							b.putString("CONFIRM", enteredPasscode);
							confirmPasscode.putExtras(b);
							startActivityForResult(confirmPasscode, 1);
						}
						break;
					case 1: // confirm
						// On a mismatch only the confirm screen clears; the edit instance keeps
						// its entry until it gets RESULT_CANCELED.
						if(enteredPasscode.equals(confirmPasscode))
						{
							// Returns no data; the parent saves its own enteredPasscode, which
							// this entry has just matched.
							setResult(RESULT_OK, new Intent());
							finish();
						}
						else
						{
							Toast.makeText(context, getString(R.string.passcode_menu_confirm_no_match), Toast.LENGTH_SHORT).show();
							enteredPasscode = "";
							refreshMaskedPasscode();
						}
						break;
					case 2: // login
						SharedPreferences pref = AppUtils.getPreferences(context);
						// With no stored passcode, any entry, including an empty one, is accepted.
						String saved_passcode = pref.getString("saved_passcode", null);
						// The default is the text "null", which a digits-only entry can never
						// equal, so with no temporary code stored this branch cannot match.
						String temp_passcode = pref.getString("passcode_tmp_code", "null");
						long temp_passcode_time = pref.getLong("passcode_tmp_time", -1L);
						if(saved_passcode == null)
						{
							handleCorrectPasscode();
						}
						else if(enteredPasscode.equals(saved_passcode))
						{
							handleCorrectPasscode();
						}
						else if(enteredPasscode.equals(temp_passcode))
						{
							// temporary passcode is valid for 20 minutes
							if((temp_passcode_time + 1200000L) > System.currentTimeMillis())
							{
								handleCorrectPasscode();
							}
							else
							{
								// An expired temporary code still counts as a failed attempt
								// toward the trigger threshold.
								Toast.makeText(context, getString(R.string.passcode_menu_enter_temp_passcode_expired), Toast.LENGTH_SHORT).show();
								handleIncorrectPasscode();
							}
						}
						else
						{
							handleIncorrectPasscode();
						}
						break;
				}
			}
		});
		
		findViewById(R.id.keypad_clear).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				logInfo("clear button clicked");
				enteredPasscode = "";
				refreshMaskedPasscode();
				clearErrorText();
			}
		});
	}
	
	private void setupViews()
	{
		// Depends on passcodeType, so onCreate must read the extras before calling this.
		setContentView(R.layout.menu_passcode_edit);
		
		 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		 toolbar.setTitle("");
		 
		descriptionText = (TextView)findViewById(R.id.passcode_menu_edit_desc);
		 if(passcodeType == 2)
			 ((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.passcode_menu_edit_text);
		 else
			 ((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.passcode_menu_title);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		setSupportActionBar(toolbar);
		
		// Login mode gets no Up arrow; leaving it goes through the back key, which calls
		// cancelAndFinish.
		if(passcodeType != 2)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		setupKeypad();
		switch(passcodeType)
		{
			case 0: // edit
				descriptionText.setText(R.string.passcode_menu_edit_desc);
				((TextView)findViewById(R.id.passcode_menu_keypad_enter_button_textview)).setText(getString(R.string.next));
				logInfo("set settings complete");
				break;
			case 1: // confirm
				descriptionText.setText(R.string.passcode_menu_confirm_desc);
				((TextView)findViewById(R.id.passcode_menu_keypad_enter_button_textview)).setText(getString(R.string.done));
				break;
			case 2: // login
				descriptionText.setText(R.string.passcode_menu_enter_desc);
				((TextView)findViewById(R.id.passcode_menu_keypad_enter_button_textview)).setText(getString(R.string.enter));
				
				// handleIncorrectPasscode makes this link visible after a wrong entry.
				View forgotTextView = findViewById(R.id.passcode_menu_forgot_textview);
				forgotTextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						logInfo("forgot passcode");
						Analytics.sendEvent(tracker, "other", "passcode", "forgot");
						/**
						 * Do the forgot passcode stuffs
						 * 	Generate temporary passcode w/ shorter expiration
						 * 	Save to prefs
						 *	Send email containing passcode instructions and temporary passcode
						 * 	Show user that the temp passcode was sent
						 */
						SharedPreferences prefs = AppUtils.getPreferences(context);
						// "Commander_Email" is a marker default: it sends lookup to
						// CommanderUtil.getSavedEmail, then to the first account if that is still
						// empty.
						String toAddress = prefs.getString("passcode_email", "Commander_Email");
						String tmpPasscode =  AppUtils.generateCode(1, 4);
						// Storing the code with the current time replaces any earlier temporary
						// code and restarts its 20-minute window; commit writes synchronously
						// before the email goes out.
						prefs.edit().putString("passcode_tmp_code", tmpPasscode)
						.putLong("passcode_tmp_time", System.currentTimeMillis()).commit();
						// The 20 passed here is the same number of minutes the login check allows
						// (1200000 ms).
						String body = String.format(getString(R.string.passcode_menu_enter_forgot_body), tmpPasscode, Integer.valueOf(20));
						if("Commander_Email".equals(toAddress))
							toAddress = CommanderUtil.getSavedEmail(context);
						if(toAddress == null || toAddress.isEmpty())
						{
							// use first account as default to address
							String[] accounts = AppUtils.getAccounts(context);
							if(accounts != null)
								toAddress = accounts[0];
						}
						
						// The temporary code has already been stored, so it works at login even
						// when no address was found and no email is sent.
						if(toAddress != null && !toAddress.isEmpty()) {
							AppUtils.sendEmail(context, toAddress, getString(R.string.passcode_menu_enter_forgot_subject), body);
							Toast.makeText(context, getString(R.string.passcode_menu_enter_forgot_toast), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(context, getString(R.string.passcode_menu_enter_forgot_error_toast_no_email), Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		logInfo("onActivityResult");
		if(requestCode == 1)
		{
			logInfo("TYPE_CONFIRM");
			if(resultCode == RESULT_OK)
			{
				logInfo("RESULT_OK");
				// Saves this edit instance's entry, which the confirm child has just matched.
				savePasscode(enteredPasscode);
				finish();
			}
			else if(resultCode == RESULT_CANCELED)
			{
				logInfo("RESULT_CANCELED");
				// Confirm was backed out of, so the edit entry clears and the user starts over.
				enteredPasscode = "";
				refreshMaskedPasscode();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		logInfo("onCreate");
		context = this;
		
		Bundle b = getIntent().getExtras();
		// Every caller must supply "TYPE"; if that key is absent, getInt returns 0 and the
		// activity opens in edit mode.
		passcodeType = b.getInt("TYPE");
		confirmPasscode = b.getString("CONFIRM");
		
		setupViews();
		
		// For elite users, the bottom padding of the content scroll view is set to zero.
		if( BillingUtil.isElite( context ) )
		{
			ScrollView bottomLayout = (ScrollView) findViewById(R.id.content_scrollview);
			bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(), bottomLayout.getPaddingRight(), 0);
		}
		
		initAnalytics();
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    logInfo("onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
	    // Back in login mode exits through cancelAndFinish; in the other modes it returns
	    // RESULT_CANCELED, which an edit parent handles by clearing its entry.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if(passcodeType == 2)
        	{
        		cancelAndFinish();
        	}
        	else
        	{
        		setResult(RESULT_CANCELED, new Intent());
        		finish();
        	}
	    }
	    return false;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (item.getItemId() == android.R.id.home) 
    	{
    		// The Up arrow follows the same exit rules as the back key.
    		if(passcodeType == 2)
        	{
        		cancelAndFinish();
        	}
        	else
        	{
        		setResult(RESULT_CANCELED, new Intent());
        		finish();
        	}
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
        logInfo("onPause");
    }
	
	@Override
	public void onResume()
    {
    	super.onResume();
        logInfo("onResume");
    }
	
	@Override
	public void onStart()
    {
    	super.onStart();
        logInfo("onStart");
        // Runs each time the activity starts: with no passcode or an empty one, login passes at
        // once with RESULT_OK and no keypad input.
        if(passcodeType == 2)
        {
        	String passcode = AppUtils.getPreferences(context).getString("saved_passcode", null);
    		if(passcode == null) 
    		{
    			setResult(RESULT_OK, new Intent());
    			finish();
    		}
    		else if(passcode.isEmpty())
    		{
    			setResult(RESULT_OK, new Intent());
    			finish();
    		}
        }
    }
	
	// handle incorrect passcode entry
	// increment failed attempt count
	// show failed attempt msg
	// reset entered passcode
	// handle auto-theft passcode failure trigger
	public void handleIncorrectPasscode()
	{
		AppUtils.logEvent(context, "Incorrect passcode attempt");
		Analytics.sendEvent(tracker, "other", "passcode", "invalid");
		failedAttempts++;
		descriptionText.setText(R.string.passcode_menu_enter_bad_login);
		enteredPasscode = "";
		refreshMaskedPasscode();
		
		findViewById(R.id.passcode_menu_forgot_textview).setVisibility(View.VISIBLE);
		
		SharedPreferences pref = AppUtils.getPreferences(context);
		// Both flags must be true and the count must reach the threshold, which defaults to 3 when
		// unset.
		boolean autoTheftEnabledFlag = pref.getBoolean("autoTheftEnabled", false);
		boolean autoTheftConditionTriggerEnabledFlag = pref.getBoolean("autoTheftConditionPasscodeEnabled", false);
		int autoTheftAttemptThreshold = pref.getInt("autoTheftConditionPasscodeThreshold", 3);
		
		if(autoTheftEnabledFlag && autoTheftConditionTriggerEnabledFlag && failedAttempts >= autoTheftAttemptThreshold)
		{
			// Fires on every failure from the threshold on; with threshold 3, the third, fourth
			// and later wrong entries each send "TRIGGER_PASSCODE".
			AppUtils.sendTrigger(context, "TRIGGER_PASSCODE");
		}
	}
	
	/**
	 * Login mode exits with RESULT_CANCELED; any exception from finishing is logged at level 4
	 * rather than thrown.
	 */
	public void cancelAndFinish()
	{
		try
		{
			Intent returnIntent = new Intent();
    		setResult(RESULT_CANCELED, returnIntent);
    		finish();
    	}
    	catch(Exception e)
    	{
    		logMessageWithError(4, "Failed to do bad login", e);
    	}
	}
	
	public void handleCorrectPasscode()
	{
		SharedPreferences pref = AppUtils.getPreferences(context);
		// commit writes the login time synchronously before finish returns RESULT_OK to the
		// caller.
		pref.edit().putLong("last_login_time", System.currentTimeMillis()).commit();
		Toast.makeText(context, getString(R.string.passcode_menu_enter_good_login_pt2), Toast.LENGTH_LONG).show();
		AppUtils.logEvent(context, "Correct passcode entered");
		setResult(RESULT_OK, new Intent());
        finish();
	}
}
