/*
 * Shows a dialog-style activity whose layout comes from the "type" extra: 0 gives one button, 1
 * two buttons, 2 a text field with two buttons. Button labels, main text, default text and input
 * type come from extras. Every exit returns the intent's own extras bundle as result data, with
 * RESULT_OK for the positive button and RESULT_CANCELED for the negative or back button; the text
 * dialog adds input_text and the back key adds back_button.
 */
package com.elritec.wheresmyandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elritec.wheresmyandroid.sideload.R;

public class PopupDialog extends Activity {
	private Button positiveButton;
	private Button negativeButton;
	/**
	 * The launching intent's bundle; results copy it back, so the caller gets its own keys along
	 * with the outcome.
	 */
	private Bundle extras;
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;
	
	private void log(int level, String message) {
		logWithError(level, message, null);
	}
	
	/**
	 * Unlike the service's logger this one has no level filter; the debug preference only sets the
	 * last argument passed to logAndPersist.
	 */
	private void logWithError(int level, String message, Exception exception) {
	    if (!debugLoaded) {
	        SharedPreferences preferences = AppUtils.getPrefs(this);
	        
	        debugEnabled = preferences.getBoolean("enable_debug", FlagConstants.flagResolved);
	        debugLoaded = true;
	    }
	    
	    DebugLog.logAndPersist(this, level, "PopupDialog", message, exception, debugEnabled);
	}
	
	private void logEvent(String message) {
		log(1, message);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		logEvent("onCreate");
		
		Intent intent = getIntent();
		// The intent must carry extras; without them the getInt below throws.
		extras = intent.getExtras();
		
		// Get type of popup
		int type = extras.getInt("type");
		
		// Inflate single button dialog
		if (type == 0) {
			setContentView(R.layout.popup_dialog_ok);
			
		    positiveButton = (Button) findViewById(R.id.popup_dialog_positive_button);
		    positiveButton.setText(extras.getString("positive_button"));
		    positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					logEvent("positiveButton");
					Intent res = new Intent();
					res.putExtras(extras);
					setResult(Activity.RESULT_OK, res);
					finish();
				}
			});
		}
		// Inflate dual button dialog
		else if (type == 1) {
			setContentView(R.layout.popup_dialog_yes_no);

		    negativeButton = (Button) findViewById(R.id.popup_dialog_negative_button);
		    negativeButton.setText(extras.getString("negative_button"));
		    negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					logEvent("negativeButton");
					Intent res = new Intent();
					res.putExtras(extras);
					// Negative returns RESULT_CANCELED with the same bundle, so callers tell the
					// buttons apart by result code alone.
					setResult(Activity.RESULT_CANCELED, res);
					finish();
				}
			});
		    
		    positiveButton = (Button) findViewById(R.id.popup_dialog_positive_button);
		    positiveButton.setText(extras.getString("positive_button"));
		    positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					logEvent("positiveButton");
					Intent res = new Intent();
					res.putExtras(extras);
					setResult(Activity.RESULT_OK, res);
					finish();
				}
			});
		}
		// Inflate text dialog
		else if (type == 2) {
			setContentView(R.layout.popup_dialog_input_text);

			final String def_text = extras.getString("default_text");
			// A missing inputtype reads as 0, which keeps the layout's own input type.
			final int inputType = extras.getInt("inputtype");
			log(2, "default text: " + def_text);
			log(2, "input type: " + inputType);
			final EditText ed = (EditText)findViewById(R.id.popup_dialog_input_text);
			if (def_text != null) {
				ed.setText(def_text);
			}
			if (inputType != 0) {
				ed.setInputType(inputType);
			}
			
			negativeButton = (Button) findViewById(R.id.popup_dialog_negative_button);
			negativeButton.setText(extras.getString("negative_button"));
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					logEvent("negativeButton");
					Intent res = new Intent();
					res.putExtras(extras);
					setResult(Activity.RESULT_CANCELED, res);
					finish();
				}
			});

			positiveButton = (Button) findViewById(R.id.popup_dialog_positive_button);
			positiveButton.setText(extras.getString("positive_button"));
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					logEvent("positiveButton");

					// Reads the same view as ed, found again by id, so it sees whatever the user
					// typed.
					TextView text_view = (TextView)findViewById(R.id.popup_dialog_input_text);
					String txt = text_view.getText().toString();
					
					Intent res = new Intent();
					// The typed text goes into the shared bundle under input_text, so it arrives
					// next to the caller's own keys.
					extras.putString("input_text", txt);
					res.putExtras(extras);
					setResult(Activity.RESULT_OK, res);
					finish();
				}
			});
		}
		
		// Set main text
		String mainText = extras.getString("text");
		// The main text view is looked up in whichever layout was set, so each of the three
		// layouts must contain that id; a type other than 0, 1 or 2 sets no layout.
		if (mainText != null) {
			TextView mainTextview = (TextView) findViewById(R.id.popup_dialog_main_textview);
			mainTextview.setText(mainText);
		}
		
	}

	/**
	 * super is not called, so the framework's view state, such as text typed in the input field,
	 * is not saved on recreation either.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		// no state is saved
	}
	
	@Override protected void onStart() {
		super.onStart();
		logEvent("onStart");
	}
  
	@Override protected void onStop() {
		super.onStop();
		logEvent("onStop");
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		logEvent("onDestroy");
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logEvent("onKeyDown: " + String.valueOf(keyCode));

	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
				Intent res = new Intent();
				// Back also answers RESULT_CANCELED, marked with back_button true so callers can
				// tell it from the negative button.
				extras.putBoolean("back_button", true);
				res.putExtras(extras);
				setResult(Activity.RESULT_CANCELED, res);
				finish();
		        return true;
	    }
	    
	    // Other keys return false, so this method leaves them unhandled.
	    return false;
	}
}
