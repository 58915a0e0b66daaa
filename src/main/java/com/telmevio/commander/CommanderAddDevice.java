/*
 * Screen where the user names this device and registers it with the remote account service. On
 * submit, illegal characters are stripped; a name that was already clean becomes a JSON addDevice
 * request built from stored credentials and the push token. That request runs on an AsyncTask
 * behind a cancelable progress dialog. The response code is mapped to a toast, or on code 100 the
 * registration is saved and the user moves on. The launching intent's action decides where cancel
 * and success lead, and destroying the activity cancels a pending request.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.setupmenus.Finish;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class CommanderAddDevice extends BaseMenu {
	
	private Context context;
	/**
	 * The launching intent's action, which onCreate defaults to the main-menu action. It is passed
	 * on, or compared with the setup-menu action, to choose the next screen.
	 */
	private String action;
	private EditText deviceNameEdit;

	/**
	 * The debug preference is read once, on the first log call, and is cached in debugEnabled
	 * after that.
	 */
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;

	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	/**
	 * The name last taken from the edit box on submit. It is written to preferences only after a
	 * response with code 100.
	 */
	private String deviceName = "";
	
	private void logEvent(int level, String message) {
		logEventWithError(level, message, null);
	}

	private void logEventWithError(int level, String message, Exception e) {
		if (!debugLoaded) {
			SharedPreferences prefs = AppUtils.getPreferences(this);
			debugEnabled = prefs.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.logAndPersist(this, level, "CommanderAddDevice", message, e, debugEnabled);
	}

	private void logLifecycle(String message) {
		logEvent(1, message);
	}

	private void submitDeviceName(String name) {
		if (name != null && !name.isEmpty()) {
			// if there are illegal characters, change the text edit contents to stripped ones
			String newName = AppUtils.stripIllegalChars(name);
			// A name that contained illegal characters is not sent. The box shows the stripped
			// name instead, and the user must submit again.
			if (!name.equals(newName)) {
				deviceNameEdit.setText(newName);
				Toast.makeText(context, R.string.commander_add_device_illegal_char, Toast.LENGTH_SHORT).show();
				return;
			}
			logEvent(2, "Device Name: " + name);
			sendAddRequest(name);
		}
		else Toast.makeText(context, R.string.commander_add_device_blank, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The request in flight, or null once its response has been handled.
	 */
	AddDeviceTask addTask;
	
	private void cancelPendingTask() {
		if (addTask != null) addTask.cancelRequest();
	}
	
	private void handleAddResponse(JSONObject result) {
		addTask = null;
		// Reads the canceled and success flags and the code from the object returned by
		// HTTPRequestService. On a failed request, code 50 shows no message at all.
		if (result.optBoolean("canceled")) {
			Toast.makeText(context, R.string.commander_err_cancelled, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!result.optBoolean("success")) {
			switch (result.optInt("code")) {
			case 50:
				break;
			case 51:
				Toast.makeText(context, R.string.commander_err_no_response, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(context, R.string.commander_err_unknown, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Only code 100 registers the device. The listed codes have fixed messages, and any other
		// code shows the server's message or a generic error.
		switch (result.optInt("code")) {
        case 100:
        	SharedPreferences prefs = AppUtils.getPreferences(context);
        	prefs.edit().putBoolean("is_device_reg", true).putString("com-device-name", deviceName).apply();

			// Above Honeycomb, the user goes on to the access question with the action passed
			// along. Older releases record access as not allowed and, during setup, skip straight
			// to Finish.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				Intent allowAccess = new Intent(context, CommanderAllowAccess.class);
				allowAccess.setAction(action);
				startActivity(allowAccess);

			} else {
				CommanderUtil.setAccessAllowed(context, false);
				if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
					Intent nextMenu = new Intent(context, Finish.class);
					nextMenu.setAction(action);
					startActivity(nextMenu);
				}
			}
			// Closes this screen only on code 100; every error code leaves it open so the user can
			// retry.
			finish();
			break;
        case 112:
        	Toast.makeText(context, R.string.commander_err_invalid_response, Toast.LENGTH_SHORT).show();
			break;
        case 111:
        	Toast.makeText(context, R.string.commander_err_no_response, Toast.LENGTH_SHORT).show();
			break;
        case 122:
        	Toast.makeText(context, R.string.commander_err_signature, Toast.LENGTH_SHORT).show();
        	break;
        case 241:
        	Toast.makeText(context, R.string.commander_auth_fail, Toast.LENGTH_SHORT).show();
        	break;
        case 302:
        	Toast.makeText(context, R.string.commander_unable_to_add, Toast.LENGTH_SHORT).show();
			break;
        case 211:
        	Toast.makeText(context, R.string.commander_no_account, Toast.LENGTH_SHORT).show();
        	break;
        case 251:
        case 254:
        	Toast.makeText(context, R.string.commander_device_limit, Toast.LENGTH_SHORT).show();
        	break;
        case 253:
        	Toast.makeText(context, R.string.commander_device_limit_free, Toast.LENGTH_SHORT).show();
        	break;
        default:
			String errorMsg = result.optString("message");
			// optString gives an empty string when no message is present, which falls back to the
			// generic error.
			if (errorMsg.length() <= 0) errorMsg = getString(R.string.commander_err_unknown);
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends one request off the main thread. The dialog is shown before the request starts and is
	 * dismissed when it completes or is cancelled.
	 */
	private class AddDeviceTask extends AsyncTask<Void, String, JSONObject> {
		private JSONObject request;
        private Context context;
        private ProgressDialog progressDialog;

        private AddDeviceTask(Context context, JSONObject request)  {
            this.context = context;
            this.request = request;
        }
        
        private void cancelRequest() {
        	cancel(true);
        }
        
        private void showProgressDialog() {
    		progressDialog = new ProgressDialog(context);
    		progressDialog.setMessage(getString(R.string.commander_add_device_adding));
    		// Backing out and the Cancel button both cancel the dialog, and the dialog's cancel
    		// listener then cancels the task.
    		progressDialog.setCancelable(true);
    		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	progressDialog.cancel();
                }
    		});
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequest();
				}
    		});
    		progressDialog.show();
    	}

		@Override
		protected JSONObject doInBackground(Void... dummy) {
			// Posts the request to the mobile API endpoint, passing 3 to requestWithRetries as the
			// retry count.
			return HTTPRequestService.requestWithRetries(context, HTTPRequestService.parseUrl("https://api.example/mobile_api"), request, 3);
		}

		@Override
        protected void onPreExecute() {
			showProgressDialog();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        	if (progressDialog == null) return;
        	progressDialog.setMessage(progress[0]);
        	if (!progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        	if (progressDialog != null) progressDialog.dismiss();
        	handleAddResponse(result);
        }

        @Override
        protected void onCancelled(JSONObject result) {
        	super.onCancelled(result);
        	// A cancelled task ends here instead of in onPostExecute, so only the dialog is
        	// dismissed and no response is handled.
        	if (progressDialog != null) progressDialog.dismiss();
        }
	}

	private void sendAddRequest(String deviceName) {
    	String token = CommanderUtil.getGcmId(context);
    	// Without a push token the request is not sent. A token refresh is started, and the user
    	// must try again.
    	if (token.isEmpty()) {
    		Toast.makeText(context, R.string.commander_unable_to_register, Toast.LENGTH_SHORT).show();
        	CommanderUtil.updateFcmToken(context);
        	return;
    	}
		JSONObject request = new JSONObject();
    	SharedPreferences prefs = AppUtils.getPreferences(context);
		try {
			request.put("action", "addDevice");
			request.put("userId", prefs.getString("com-username", ""));
			request.put("auth", prefs.getString("com-auth", ""));
			request.put("deviceId", CommanderUtil.getDeviceId(context));
			request.put("deviceName", deviceName);
			request.put("platform", "android");
			request.put("cmId", token);
			request.put("cmIdType", "fcm");		
			// The plan flags are sent as the strings "true" or "false", not as JSON booleans.
			request.put("isPro", Boolean.toString(BillingUtil.isPro(context)));
			request.put("isElite", Boolean.toString(BillingUtil.isElite(context)));
			String phoneNumber = WheresMyAndroidUtils.getPhoneNumber(context);
			// The phone number is included only when one is available.
			if (phoneNumber != null) request.put("phoneNumber", phoneNumber);
		} catch (JSONException e) {
			// A JSON failure is logged, and the request is still sent with whatever fields were
			// added before it.
			logEventWithError(4, "Unable to create request.", e);
		}
		addTask = new AddDeviceTask(context, request);
		addTask.execute();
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
		setContentView(R.layout.commander_add_device);

		// the nice looking title/status bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView toolbarTextView = findViewById(R.id.toolbar_title_textview);
		toolbarTextView.setText(R.string.commander_add_device_title);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		deviceNameEdit = findViewById(R.id.commander_add_device_edittext);
	
		findViewById(R.id.commander_add_device_cancel_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				// Cancelling clears the stored credentials. During setup it continues to Finish;
				// otherwise it just closes the screen.
				CommanderUtil.clearCredentials(context);
				if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
					Intent nextMenu = new Intent(context, Finish.class);
					startActivity(nextMenu);
				}
				finish();
	        }
		});
	
		findViewById(R.id.commander_add_device_submit_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Stores the raw text before it is checked, so the value saved on success is the
	        	// name that was actually sent.
	        	deviceName = deviceNameEdit.getText().toString();
	        	submitDeviceName(deviceName);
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
			action = "com.telmevio.ACTION_MAIN_MENU";
		}
	
		// Views are set up only after context and action are assigned, because their click
		// listeners use both.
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
    public void onDestroy() {
    	super.onDestroy();
		// Cancels a request in flight so that its response is not handled after the screen is
		// gone.
		cancelPendingTask();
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
