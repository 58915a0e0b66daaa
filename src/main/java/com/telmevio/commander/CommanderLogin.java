/*
 * Runs the account login screen: it validates the email and password fields, sends a login or
 * password-reset request as JSON on a background task, and maps the reply's success flag and
 * numeric code to a toast or the next screen. The launch intent's action, read once in onCreate,
 * decides which setup-page label and buttons appear and where a successful login leads. Each task
 * shows a cancelable progress dialog, keeps its reference in a field until its handler clears it,
 * and onDestroy cancels whichever is still set. Debug logging reads its preference once and caches
 * it.
 */
package com.telmevio.commander;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CommanderLogin extends BaseMenu implements View.OnClickListener {

	private Context context;

	private AutoCompleteTextView emailField;

	private EditText passwordField;

	/**
	 * Set in onCreate before any other use and defaulted there, so it is never null afterwards;
	 * initViews and handleLoginResponse call equals on it directly.
	 */
	private String action = null;

	/**
	 * Non-null while a login request is in flight; the response handler sets it back to null, and
	 * cancelTasks uses it to stop a running request.
	 */
	LoginTask loginTask = null;

	/**
	 * Same life cycle as loginTask, but for the password-reset request.
	 */
	ForgotPasswordTask forgotPasswordTask = null;

	/**
	 * Static, so they are shared by every instance; they are assigned only in initAnalytics and
	 * stay null below API 9.
	 */
	public static GoogleAnalytics analytics;

	public static Tracker tracker;

	/**
	 * Caches enable_debug on the first log call, so later calls skip the preference read.
	 */
	private boolean debugLoaded = false;

	private boolean debugEnabled = false;

	private void logMessage(int level, String message) {
		logWithException(level, message, null);
	}

	private void logWithException(int level, String message, Exception exception) {
		if (!debugLoaded) {
			SharedPreferences prefs = AppUtils.getPrefs(this);
			debugEnabled = prefs.getBoolean("enable_debug",
					FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.log(this, level, "CommanderLogin", message, exception,
				debugEnabled);
	}

	private void logLifecycle(String message) {
		logMessage(1, message);
	}

	/**
	 * Each task is checked on its own because either, both or neither may be running when the
	 * activity is destroyed.
	 */
	private void cancelTasks() {
		if (loginTask != null) {
			loginTask.cancelTask();
		}
		if (forgotPasswordTask != null) {
			forgotPasswordTask.cancelTask();
		}
	}

	/**
	 * Without saved accounts the field gets no adapter, so it offers no dropdown suggestions.
	 */
	private void loadSavedEmails() {
		String[] accounts = AppUtils.getEmailAccounts(context);
		if (accounts != null) {
			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_dropdown_item_1line, accounts);
			emailField.setAdapter(myAdapter);
		}
	}

	/**
	 * Builds a request with action forgotPassword and the email; the reply comes back through
	 * ForgotPasswordTask.onPostExecute to handleForgotPasswordResponse.
	 */
	private void requestPasswordReset(String email) {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "forgotPassword");
			params.put("email", email);
		} catch (JSONException e) {
		}
		forgotPasswordTask = new ForgotPasswordTask(context, params);
		forgotPasswordTask.execute();
	}

	/**
	 * The reply is checked in a fixed order: a canceled flag wins, then success selects the
	 * server-code table, and otherwise the local failure codes are used. The task field is cleared
	 * first, so a new request can start afterwards.
	 */
	private void handleForgotPasswordResponse(JSONObject result) {
		forgotPasswordTask = null;
		if (result.optBoolean("canceled")) {
			Toast.makeText(context, R.string.commander_err_cancelled,
					Toast.LENGTH_SHORT).show();
		} else if (result.optBoolean("success")) {
			// Code 100 means the reset email was sent; 233 shows the server's own message; an
			// unlisted code also shows the server message, and falls back to the generic error
			// text when that message is empty.
			int code = result.optInt("code");
			switch (code) {
			case 100:
				Toast.makeText(context,
						R.string.commander_login_forgot_password_sent,
						Toast.LENGTH_SHORT).show();
				break;
			case 111:
				Toast.makeText(context, R.string.commander_err_no_response,
						Toast.LENGTH_SHORT).show();
				break;
			case 112:
				Toast.makeText(context, R.string.commander_err_invalid_response,
						Toast.LENGTH_SHORT).show();
				break;
			case 230:
				Toast.makeText(context, R.string.commander_login_email_blank,
						Toast.LENGTH_SHORT).show();
				break;
			case 233:
				Toast.makeText(
						context,
						result.optString("message"),
						Toast.LENGTH_SHORT).show();
				break;
			case 122:
				Toast.makeText(context, R.string.commander_err_signature,
						Toast.LENGTH_SHORT).show();
				break;
			case 211:
				Toast.makeText(context, R.string.commander_login_err_username,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				String message = result.optString("message");
				if (message.length() <= 0) {
					message = getString(R.string.commander_err_unknown);
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;
			}
		} else {
			// The failure branch has its own small table: code 50 shows nothing at all, 51 shows
			// the no-response text, and any other value, including a missing code read as 0, shows
			// the unknown-error text.
			int code = result.optInt("code");
			switch (code) {
			case 50:
				break;
			case 51:
				Toast.makeText(context, R.string.commander_err_no_response,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(context, R.string.commander_err_unknown,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Uses the same canceled, success and code layout as the forgot-password handler, but code 100
	 * opens the next screen and 222 reports a wrong password.
	 */
	private void handleLoginResponse(JSONObject result) {
		loginTask = null;
		if (result.optBoolean("canceled")) {
			Toast.makeText(context, R.string.commander_err_cancelled,
					Toast.LENGTH_SHORT).show();
		} else if (result.optBoolean("success")) {
			int code = result.optInt("code");
			switch (code) {
			case 100:
				// Manage mode only marks access as allowed and opens the management screen,
				// passing the action along; it reads nothing from the reply's data field.
				if (action.equals("com.telmevio.ACTION_COMMANDER_MANAGE")) {
					// login to edit account
					CommanderUtil.setAccessAllowed(context, true);
					Intent intent = new Intent(context, CommanderManage.class);
					intent.setAction(action);
					startActivity(intent);
					finish();
				} else {
					// login to setup account and add device
					try {
						// The data field holds an AES-encrypted JSON string; once decrypted it
						// must contain userId and auth, while email is optional and stored as null
						// when absent.
						String dataStr = WheresMyAndroidUtils.decryptAes(
								result.getString("data"),
								"DECRYPTION_KEY_PLACEHOLDER");
						JSONObject data = new JSONObject(dataStr);
						String userId = data.getString("userId");
						String auth = data.getString("auth");
						String email = data.optString("email",
								null);
						// commit writes synchronously, so the logged-in flag and credentials are
						// stored before the add-device screen is started.
						AppUtils.getPrefs(context).edit().putBoolean("is_logged_in", true)
								.putString("com-username", userId)
								.putString("com-auth", auth)
								.putString("com-email", email)
								.commit();

						Intent intent = new Intent(context, CommanderAddDevice.class);
						intent.setAction(action);
						startActivity(intent);
						finish();
					} catch (JSONException e) {
						logWithException(4, "Failed to get account data", e);
						Toast.makeText(context, R.string.commander_err_unknown,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 111:
				Toast.makeText(context, R.string.commander_err_no_response,
						Toast.LENGTH_SHORT).show();
				break;
			case 112:
				Toast.makeText(context, R.string.commander_err_invalid_response,
						Toast.LENGTH_SHORT).show();
				break;
			case 122:
				Toast.makeText(context, R.string.commander_err_signature,
						Toast.LENGTH_SHORT).show();
				break;
			case 211:
				Toast.makeText(context, R.string.commander_login_err_username,
						Toast.LENGTH_SHORT).show();
				break;
			case 222:
				Toast.makeText(context, R.string.commander_login_err_password,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				String message = result.optString("message");
				if (message.length() <= 0) {
					message = getString(R.string.commander_err_unknown);
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;
			}
		} else {
			int code = result.optInt("code");
			switch (code) {
			case 50:
				break;
			case 51:
				Toast.makeText(context, R.string.commander_err_no_response,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(context, R.string.commander_err_unknown,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Runs one login request off the main thread; the progress dialog opens in onPreExecute and
	 * closes in either onPostExecute or onCancelled.
	 */
	private class LoginTask extends AsyncTask<Void, String, JSONObject> {

		private JSONObject request;

		private ProgressDialog dialog;

		private Context context;

		private LoginTask(Context context, JSONObject request) {
			this.context = context;
			this.request = request;
		}

		private void cancelTask() {
			// Passing true lets AsyncTask interrupt the worker thread while the request is still
			// running.
			cancel(true);
		}

		private void showProgress() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(getString(R.string.commander_login_logging_in));
			dialog.setCancelable(true);
			// The Cancel button cancels the dialog rather than the task directly, so both the
			// button and a back press go through the single cancel listener below.
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoginTask.this.dialog.cancel();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... parms) {
			java.net.URL urlToUse = HTTPRequestService
					.parseUrl("https://api.example/mobile_api");
			// The network call is retried up to 3 times inside HTTPRequestService; doInBackground
			// returns whatever JSON it produces.
			return HTTPRequestService.requestWithRetries(context, urlToUse,
					request, 3);
		}

		/**
		 * After a cancel, AsyncTask calls this method instead of onPostExecute, so
		 * handleLoginResponse does not run and only the dialog is dismissed.
		 */
		@Override
		protected void onCancelled(JSONObject result) {
			super.onCancelled(result);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			handleLoginResponse(result);
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			if (dialog == null) {
				return;
			}
			dialog.setMessage(messages[0]);
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}
	}

	/**
	 * Works like LoginTask step for step, with the sending-email message, and hands its result to
	 * handleForgotPasswordResponse.
	 */
	private class ForgotPasswordTask extends AsyncTask<Void, String, JSONObject> {

		private JSONObject request;

		private ProgressDialog dialog;

		private Context context;

		private ForgotPasswordTask(Context context, JSONObject request) {
			this.context = context;
			this.request = request;
		}

		private void cancelTask() {
			cancel(true);
		}

		private void showProgress() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(getString(R.string.commander_login_sending_email));
			dialog.setCancelable(true);
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ForgotPasswordTask.this.dialog.cancel();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... parms) {
			java.net.URL urlToUse = HTTPRequestService
					.parseUrl("https://api.example/mobile_api");
			return HTTPRequestService.requestWithRetries(context, urlToUse,
					request, 3);
		}

		@Override
		protected void onCancelled(JSONObject result) {
			super.onCancelled(result);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			handleForgotPasswordResponse(result);
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			if (dialog == null) {
				return;
			}
			dialog.setMessage(messages[0]);
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}
	}

	/**
	 * Sends the username under the key email together with the raw password; the caller has
	 * already rejected blank values.
	 */
	private void startLogin(String username, String password) {
		JSONObject params = new JSONObject();
		try {
			params.put("action", "login");
			params.put("email", username);
			params.put("password", password);
		} catch (JSONException e) {
		}
		loginTask = new LoginTask(context, params);
		loginTask.execute();
	}

	/**
	 * Below GINGERBREAD it returns early, so analytics and tracker stay null.
	 */
	private void initAnalytics() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Analytics is only set up on API 9 and later
			return;
		}
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
	}

	/**
	 * Must run after action has been set, because the setup-page label and the signup button
	 * depend on it.
	 */
	private void initViews() {
		setContentView(R.layout.commander_login);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		myToolbar.setTitle("");
		((TextView)findViewById(R.id.toolbar_title_textview)).setText(R.string.commander_title);
		setSupportActionBar(myToolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		emailField = findViewById(R.id.commander_login_email_edittext);
		// An AutoCompleteTextView normally opens suggestions only while text is typed; tapping an
		// empty field forces the list open.
		emailField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Autocomplete textview shows dropdown when field is empty
				if (emailField.getText().length() < 1) {
					emailField.showDropDown();
				}
			}
		});
		emailField
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Go to password field when email is selected
						passwordField.requestFocus();
					}
				});
		passwordField = findViewById(R.id.commander_login_password_edittext);

		findViewById(R.id.commander_login_login_button).setOnClickListener(this);
		findViewById(R.id.commander_login_signup_button).setOnClickListener(this);
		findViewById(R.id.commander_login_forgot_password_textview).setOnClickListener(this);

		// During setup the label reads page 3 of 4; below Android M the flow has one page less, so
		// it reads 2 of 3.
		if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
			findViewById(R.id.setup_page_number).setVisibility(View.VISIBLE);
			int numPages = 4;
			int currentPage = 3;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				numPages = 3;
				currentPage = 2;
			}
			((TextView) findViewById(R.id.setup_page_number)).setText(String
					.format(getString(R.string.setup_page_number), currentPage,
							numPages));
		}

		// Signup is hidden in manage mode, where the user is logging in to an existing account.
		if (action.equals("com.telmevio.ACTION_COMMANDER_MANAGE")) {
			findViewById(R.id.commander_login_or_textview).setVisibility(View.GONE);
			findViewById(R.id.commander_login_signup_button).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		String email;
		switch (v.getId()) {
		case R.id.commander_login_forgot_password_textview:
			email = emailField.getText().toString();
			// Password reset requires a well-formed email, while login below only requires the
			// trimmed username to be non-empty.
			if (WheresMyAndroidUtils.isValidEmail(email)) {
				requestPasswordReset(email);
			} else {
				Toast.makeText(context, R.string.commander_login_email_blank,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.commander_login_login_button:
			// The username is trimmed, but the password is sent exactly as typed, spaces included.
			String username = emailField.getText().toString().trim();
			String password = passwordField.getText().toString();

			if (username.isEmpty()) {
				logLifecycle("blank username");
				Toast.makeText(context,
						getString(R.string.commander_login_email_blank),
						Toast.LENGTH_SHORT).show();
			} else if (password.isEmpty()) {
				logLifecycle("blank password");
				Toast.makeText(context,
						getString(R.string.commander_login_password_blank),
						Toast.LENGTH_SHORT).show();
			} else {
				startLogin(username, password);
			}
			break;

		case R.id.commander_login_signup_button:
			// open signup activity
			Intent intent = new Intent(context, CommanderSignup.class);
			intent.setAction(action);
			Bundle extras = new Bundle();
			extras.putString("com.telmevio.commander.EMAIL", emailField.getText()
					.toString());
			extras.putString("com.telmevio.commander.PASSWORD",
					passwordField.getText().toString());
			intent.putExtras(extras);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logLifecycle("--onCreate--");

		// Assigned before initViews and the tasks read it, since they use it for adapters, toasts
		// and intents.
		context = this;

		Intent intent = getIntent();
		if (intent != null) {
			action = intent.getAction();
		}
		// An intent without an action falls back to the main-menu action, so later equals checks
		// never see null.
		if (action == null) {
			// default action
			action = "com.telmevio.ACTION_MAIN_MENU";
		}

		initViews();

		loadSavedEmails();

		// Prefill email field and focus on password field
		if (CommanderUtil.isRegistered(context)) {
			String email = CommanderUtil.getSavedEmail(context);
			if (email != null) {
				emailField.setText(email);
			}
			emailField.dismissDropDown();
			emailField.setEnabled(false);
			passwordField.requestFocus();
		}
		initAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feature_menus, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logLifecycle("--onDestroy--");
		// Cancels any request still running so its dialog and handler do not outlive the activity.
		cancelTasks();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_help) {
			Intent menuIntent = new Intent();
			menuIntent.setAction(Intent.ACTION_VIEW);
			menuIntent.setData(Uri
					.parse("http://help.example/support-content.html?t=commander"));
			startActivity(menuIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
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
		// Pans the window instead of resizing it when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

}
