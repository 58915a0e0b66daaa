/*
 * Routes the user to the right account screen once at launch: it checks that Google Play services
 * are available, that a messaging token exists, and the logged-in and device-registered flags in
 * preferences, then starts the login, add-device, manage or setup-finish screen and finishes
 * itself. The launch action is passed along so later screens know whether they belong to setup or
 * the main menu.
 */
package com.telmevio.commander;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.setupmenus.Finish;
import com.elritec.wheresmyandroid.sideload.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class CommanderMainMenu extends Activity {

	private boolean debugLoaded = false;

	private boolean debugEnabled = false;

	private String action = null;

	private void log(int level, String message) {
		logWithException(level, message, null);
	}

	private void logWithException(int level, String message, Exception exception) {
		if (!debugLoaded) {
			SharedPreferences prefs = AppUtils.getPrefs(this);
			debugEnabled = prefs.getBoolean("enable_debug",
					FlagConstants.flagResolved);
			debugLoaded = true;
		}
		DebugLog.log(this, level, "CommanderMainMenu", message, exception,
				debugEnabled);
	}

	private void logLifecycle(String message) {
		log(1, message);
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; a user-recoverable error shows Play
	 * services' own dialog with request code 9000, and any other error shows a not-supported
	 * toast.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						9000).show();
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.commander_not_supported),
						Toast.LENGTH_SHORT).show();
			}
			return false;
		} else {
			return true;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logLifecycle("onCreate");

		Intent intent = getIntent();

		// set action according to how activity was launched
		if (intent != null) {
			action = intent.getAction();
		}
		if (action == null) {
			// default action
			action = "com.telmevio.ACTION_MAIN_MENU";
		}

		if (checkPlayServices(this)) {

			Context context = getApplicationContext();

			// An empty token stops routing: a refresh is requested and the activity closes, so the
			// user has to open it again.
			if (CommanderUtil.getGcmId(context).isEmpty()) {
				Toast.makeText(context, "Invalid FCM token. Please try again.",
						Toast.LENGTH_SHORT).show();
				CommanderUtil.updateFcmToken(context);
				finish();
				return;
			}

			SharedPreferences prefs = AppUtils.getPrefs(this);

			// Logged in with a registered device leads to Finish during setup and to
			// CommanderManage otherwise; logged in without a registered device leads to
			// CommanderAddDevice.
			if (prefs.getBoolean("is_logged_in", false)) {
				if (prefs.getBoolean("is_device_reg", false)) {
					if (action.equals("com.telmevio.ACTION_SETUP_MENU")) {
						startActivity(new Intent(this, Finish.class));
					} else {
						startActivity(new Intent(this, CommanderManage.class));
					}
				} else {
					Intent newIntent = new Intent(this, CommanderAddDevice.class);
					newIntent.setAction(action);
					startActivity(newIntent);
				}
			} else {
				// Open new activity to login
				Intent newIntent = new Intent(this, CommanderLogin.class);
				newIntent.setAction(action);
				// NO_HISTORY keeps the login screen off the back stack once the user leaves it.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);
			}
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		logLifecycle("onPause()");
		// Finishing on pause means this routing screen never stays in the back stack behind the
		// screen it opened.
		finish();
	}
}
