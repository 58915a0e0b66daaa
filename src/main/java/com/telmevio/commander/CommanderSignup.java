/*
 * Signup screen that collects a full name, email and password, checks them locally, and posts a
 * signup request to the backend on an AsyncTask while a cancellable progress dialog is shown.
 * onCreate fills the email field from intent extras or from saved suggestions. The submit button
 * runs the checks in onClick, then submitSignup builds the JSON body and starts SignupTask. When
 * the task finishes on the main thread, handleSignupResponse turns the result code into a toast,
 * or on code 100 stores the returned account data in preferences and opens the add-device screen.
 * The action string from the launching intent is carried forward and also decides where Cancel
 * leads.
 */
package com.telmevio.commander;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.Utils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.setupmenus.Finish;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CommanderSignup extends BaseMenu implements
	View.OnClickListener
{
	/**
	 * Set by initAnalytics; both stay null when the SDK check there returns early.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	private Context context;
	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private EditText fullNameField;
	private EditText retypePasswordField;
	/**
	 * Launch action of the intent, defaulted in onCreate when absent; forwarded to
	 * CommanderAddDevice on success and compared in onClick when Cancel is pressed.
	 */
	private String action;
	
	/**
	 * Set by submitSignup and cleared when a response is handled, so onDestroy only cancels a
	 * request still in flight.
	 */
	SignupTask signupTask;

	/**
	 * The debug preference is read on the first log call and cached here for the rest of the
	 * activity's life.
	 */
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;
	
	private void cancelSignupTask()
	{
		if (signupTask != null)
			signupTask.cancelTask();
	}
	
	private void loadSavedEmails()
	{
		// When there are no suggestions the field gets no adapter, so focusing it shows no
		// dropdown.
		String[] emails = Utils.getEmailSuggestions(context);
		
		if (emails != null)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
			emailField.setAdapter(adapter);
		}
	}
	
	private void handleSignupResponse(JSONObject response)
	{
		// Cleared first so a later onDestroy does not try to cancel a task that has already
		// delivered its result.
		signupTask = null;
		
		// The canceled flag is tested before success, so a response carrying both is reported as
		// cancelled.
		if (response.optBoolean("canceled"))
		{
			Toast.makeText(context, R.string.commander_err_cancelled, Toast.LENGTH_SHORT).show();
		}
		else if (response.optBoolean("success"))
		{
			int code = response.optInt("code");
			boolean goToSetup = false;
			switch (code)
			{
				// Only code 100 leads on to device setup; every other success code just shows a
				// toast and leaves the user on this form to retry.
				case 100:
					// Save the credentials
					try
					{
						String data = response.getString("data");
						// The data field arrives encrypted and is decrypted before being parsed as
						// JSON holding userId, auth and an optional email.
						data = WheresMyAndroidUtils.decrypt(data, "uads");
						
						JSONObject json = new JSONObject(data);
						String userId = json.getString("userId");
						String auth = json.getString("auth");
						// email may be null; SharedPreferences treats putString with a null value
						// as removing com-email.
						String email = json.optString("email", null);
						
						Utils.getPrefs(context).edit().putBoolean("is_logged_in", true).putString("com-username", userId).putString("com-auth", auth).putString("com-email", email).apply();
						goToSetup = true;
					}
					catch (JSONException e)
					{
						// A missing userId or auth, or decrypted text that is not valid JSON,
						// lands here; goToSetup stays false so the screen stays open.
						logEvent(4, "Failed to get account data", e);
						Toast.makeText(context, getString(R.string.commander_err_unknown), Toast.LENGTH_SHORT).show();
					}
					break;
				case 122:
					Toast.makeText(context, R.string.commander_err_signature, Toast.LENGTH_SHORT).show();
					break;
				case 210:
					Toast.makeText(context, R.string.commander_signup_username_null, Toast.LENGTH_SHORT).show();
					break;
				// Both codes show the same email-taken message.
				case 212:
				case 236:
					Toast.makeText(context, R.string.commander_signup_email_taken, Toast.LENGTH_SHORT).show();
					break;
				case 220:
					Toast.makeText(context, R.string.commander_signup_password_short, Toast.LENGTH_SHORT).show();
					break;
				case 301:
					Toast.makeText(context, R.string.commander_fail_create_account, Toast.LENGTH_SHORT).show();
					break;
				case 230:
					Toast.makeText(context, R.string.commander_signup_email_invalid, Toast.LENGTH_SHORT).show();
					break;
				case 111:
					Toast.makeText(context, R.string.commander_err_no_response, Toast.LENGTH_SHORT).show();
					break;
				case 112:
					Toast.makeText(context, R.string.commander_err_invalid_response, Toast.LENGTH_SHORT).show();
					break;
				default:
					// optString returns an empty string when the key is absent, so the length
					// check falls back to the generic unknown-error text.
					String message = response.optString("message");
					
					if (message.length() <= 0)
						message = getString(R.string.commander_err_unknown);
					
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					break;
			}
			
			if (goToSetup)
			{
				Intent addDeviceIntent = new Intent(context, CommanderAddDevice.class);
				addDeviceIntent.setAction(action);
				startActivity(addDeviceIntent);
				// Finishing after starting the next screen drops signup from the back stack, so
				// Back does not return to the form.
				finish();
			}
		}
		else
		{
			// optInt returns 0 when code is missing, so such a response falls to the default
			// unknown-error toast; code 50 is silent.
			int code = response.optInt("code");
			
			switch (code)
			{
				case 50:
					// No message is shown for this code
					break;
				case 51:
					Toast.makeText(context, R.string.commander_err_no_response, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(context, R.string.commander_err_unknown, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
	
	/**
	 * A null fullName makes JSONObject.put remove the key, so an empty name is simply left out of
	 * the request body.
	 */
	private void submitSignup(String fullName, String email, String password)
	{
		JSONObject request = new JSONObject();
		
		try
		{
			request.put("action", "signup");
			request.put("fullName", fullName);
			request.put("email", email);
			request.put("password", password);
		}
		catch (JSONException ignore) {}
		
		signupTask = new SignupTask(context, request);
		signupTask.execute();
	}
	
	/**
	 * Inner, non-static task so its callbacks can use the activity's getString and
	 * handleSignupResponse; onPreExecute shows the dialog, doInBackground sends the request off
	 * the main thread, onPostExecute dismisses and hands the result back.
	 */
	private class SignupTask extends AsyncTask<Void, String, JSONObject>
	{
		private Context context;
		private JSONObject requestBody;
		
		private ProgressDialog progressDialog;
		
		private SignupTask(Context context, JSONObject requestBody)
		{
			this.context = context;
			this.requestBody = requestBody;
		}
		
		private void cancelTask()
		{
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
			// handleSignupResponse never runs and no toast appears.
			cancel(true);
		}
		
		private void showProgressDialog()
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.commander_signup_signing_up));
			// Cancelable lets Back close the dialog, which fires the cancel listener below and
			// stops the request.
			progressDialog.setCancelable(true);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel rather than dismiss is used so the OnCancelListener fires and the
					// task is stopped as well.
					progressDialog.cancel();
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancelTask();
				}
			});
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			URL url = HTTPRequestService.toUrl("https://backend.example/mobile_api");
			// The parsed result is returned unchanged and delivered to onPostExecute or
			// onCancelled.
			return HTTPRequestService.sendJsonRequest(context, url, requestBody, 3);
		}

		@Override
		protected void onCancelled(JSONObject result)
		{
			super.onCancelled(result);
			
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			
			handleSignupResponse(result);
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// Returns early if the dialog was never created.
			if (progressDialog == null)
				return;
			
			progressDialog.setMessage(values[0]);
			
			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}
	}
	
	private void initAnalytics()
	{
		// Analytics are set up only from Gingerbread upward.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		// Get the GoogleAnalytics singleton
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
	}
	
	private void initViews()
	{
		// Set the layout
		setContentView(R.layout.commander_signup);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView toolbarTitle = findViewById(R.id.toolbar_title_textview);
		toolbarTitle.setText(R.string.commander_signup_title);
		
		super.setSupportActionBar(toolbar);
		// Enables the Up arrow in the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fullNameField = findViewById(R.id.commander_signup_full_name_edittext);
		emailField = findViewById(R.id.commander_signup_email_edittext);
		emailField.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Picking a suggestion moves straight to the password field.
				passwordField.requestFocus();
			}
		});
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Showing the dropdown on focus lets saved emails appear before anything is typed.
				if (hasFocus)
					emailField.showDropDown();
			}
		});
		
		passwordField = findViewById(R.id.commander_signup_password_edittext);
		retypePasswordField = findViewById(R.id.commander_signup_retype_password_edittext);

		fullNameField.setWidth(fullNameField.getWidth());
		emailField.setWidth(emailField.getWidth());
		passwordField.setWidth(passwordField.getWidth());
		retypePasswordField.setWidth(retypePasswordField.getWidth());

		// Both buttons route to this activity's onClick.
		findViewById(R.id.commander_signup_cancel_button).setOnClickListener(this);
		findViewById(R.id.commander_signup_submit_button).setOnClickListener(this);
	}
	
	private void logMessage(int level, String message)
	{
		logEvent(level, message, null);
	}
	
	private void logEvent(int level, String message, Exception e)
	{
		if (!debugLoaded)
		{
			// Defaults to FlagConstants.FLAG_RESOLVED when the preference was never written.
			debugEnabled = Utils.getPrefs(this).getBoolean("enable_debug", FlagConstants.FLAG_RESOLVED);
			debugLoaded = true;
		}
		
		DebugLog.log(CommanderSignup.this, level, "CommanderSignup", message, e, debugEnabled);
	}
	
	private void logStep(String message)
	{
		logMessage(1, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logStep("--onCreate--");
		
		context = this;
		
		Intent intent = getIntent();
		if (intent != null)
			action = intent.getAction();
		
		// Without an action, the main-menu action is assumed, which also means Cancel just closes
		// the screen.
		if (action == null)
			action = "com.telmevio.ACTION_MAIN_MENU";
		
		initViews();
		
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			String email = extras.getString("com.telmevio.commander.EMAIL");
			String password = extras.getString("com.telmevio.commander.PASSWORD");
			
			// Suggestions are loaded only when no email was passed in, so a prefilled address is
			// not covered by a dropdown.
			if (email == null || email.isEmpty())
				loadSavedEmails();
			else
				emailField.setText(email);
			
			if (password != null)
				passwordField.setText(password);
		}
		else
		{
			loadSavedEmails();
		}

		initAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.feature_menus, menu);
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelSignupTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		switch (id)
		{
			case R.id.action_help:
				Intent browserIntent = new Intent();
				browserIntent.setAction(Intent.ACTION_VIEW);
				// Help opens the support page in a browser.
				browserIntent.setData(Uri.parse("http://support.example/support-content.html?t=commander"));
				startActivity(browserIntent);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		logStep("--onPause--");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logStep("--onResume--");
	}

	@Override
	public void onClick(View v)
	{
		int controlId = v.getId();
		
		switch (controlId)
		{
			case R.id.commander_signup_cancel_button:
				// When signup was reached from the setup flow, Cancel moves on to the Finish
				// screen before closing; otherwise it only closes.
				if (action.equals("com.telmevio.ACTION_SETUP_MENU"))
					startActivity(new Intent(context, Finish.class));
				
				finish();
				break;
			case R.id.commander_signup_submit_button:
				// Name and email are trimmed but passwords are not, so leading or trailing spaces
				// count toward length and matching.
				String fullName = fullNameField.getText().toString().trim();
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString();
				String retypePassword = retypePasswordField.getText().toString();
				
				if (fullName.isEmpty())
					fullName = null;
				
				// Checks run in order and stop at the first failure; for example, password "ab"
				// typed twice gets the too-short message even though both entries match.
				if (!WheresMyAndroidUtils.isValidEmail(email))
				{
					Toast.makeText(context, getString(R.string.commander_signup_email_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (password.length() < 4)
				{
					Toast.makeText(context, getString(R.string.commander_signup_password_short), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (!password.equals(retypePassword))
				{
					Toast.makeText(context, getString(R.string.commander_signup_password_no_match), Toast.LENGTH_SHORT).show();
					return;
				}
				
				submitSignup(fullName, email, password);
				break;
		}
		
	}
}
