/*
 * Static helpers for the Commander account state kept in the app's shared preferences:
 * credentials, a generated device id, the push token and an access flag. isRegistered counts the
 * device as registered only when the registration and login flags and the stored username, auth
 * and device id are all present, and clearCredentials removes those same five keys. updateFcmToken
 * asks Firebase for the current token and passes it to saveTokenAndSend, which stores it and, on a
 * new thread, sends it with account and billing details to the backend; that send is skipped
 * unless isRegistered holds.
 */
package com.telmevio.commander;

import android.content.Context;
import android.content.SharedPreferences;

import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.Utils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommanderUtil
{
	private static void logAt(Context context, int level, String message)
	{
		logWithException(context, level, message, null);
	}
	
	private static void logWithException(Context context, int level, String message, Exception e)
	{
		DebugLog.log(context, level, "CommanderUtil", message, e, false);
	}
	
	private static void logDebug(Context context, String message)
	{
		logAt(context, 1, message);
	}

	public static void clearCredentials(Context context)
	{
		logDebug(context, "clearCreds()");
		// com-email, com-gcm-id and com-access-allowed are kept, so the saved email still prefills
		// later forms.
		Utils.getPrefs(context).edit().remove("is_device_reg").remove("is_logged_in").remove("com-username").remove("com-auth").remove("com-device-id").apply();
	}

	public static JSONObject createResponse(int code)
	{
		return createResponseWithMessage(code, null);
	}

	/**
	 * Builds a local response object stamped with the current time, in milliseconds, and the given
	 * code.
	 */
	public static JSONObject createResponseWithMessage(int code, String message)
	{
		JSONObject response = new JSONObject();
		
		try
		{
			response.put("time", System.currentTimeMillis());
			response.put("code", code);
			
			// A null message leaves the key out entirely.
			if (message != null)
				response.put("message", message);
		}
		catch (JSONException ignore)
		{
		}
		
		return response;
	}

	public static String getSavedEmail(Context context)
	{
		return Utils.getPrefs(context).getString("com-email", null);
	}

	public static String getEmail(Context context)
	{
		return getSavedEmail(context);
	}

	public static String getDeviceId(Context context)
	{
		SharedPreferences settings = Utils.getPrefs(context);
		// The id is created lazily: the first call stores a random UUID and later calls return
		// that same value until clearCredentials removes it, after which a new one is generated.
		String deviceId = settings.getString("com-device-id", null);
		
		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			settings.edit().putString("com-device-id", deviceId).apply();
		}
		
		return deviceId;
	}
	
	public static String getGcmId(Context context)
	{
		// Returns an empty string, not null, when no token has been stored yet.
		return Utils.getPrefs(context).getString("com-gcm-id", "");
	}

	public static boolean isAccessAllowed(Context context)
	{
		// Access counts as allowed until setAccessAllowed stores false.
		return Utils.getPrefs(context).getBoolean("com-access-allowed", true);
	}
	
	public static boolean isRegistered(Context context)
	{
		SharedPreferences settings = Utils.getPrefs(context);
		boolean isReg = settings.getBoolean("is_device_reg", false);
		boolean isLoggedIn = settings.getBoolean("is_logged_in", false);
		String username = settings.getString("com-username", null);
		String auth = settings.getString("com-auth", null);
		String deviceId = settings.getString("com-device-id", null);
		
		// All five values must be present; for example, a logged-in account with no device id yet
		// is not registered.
		return (isReg && isLoggedIn && username != null && auth != null && deviceId != null);
	}

	public static void updateFcmToken(final Context context)
	{
		if (context == null)
			return;
		try
		{
			FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			
			// The listener runs later, after Firebase resolves the token, so this method returns
			// before any token is saved.
			instanceId.getInstanceId().addOnCompleteListener(
				new OnCompleteListener<InstanceIdResult>()
				{
					@Override
					public void onComplete(Task<InstanceIdResult> task)
					{
						// A failed lookup, a null result or an empty token ends here without
						// storing or sending anything.
						if (!task.isSuccessful())
							return;
						
						if (task.getResult() == null)
							return;
						
						String regId = task.getResult().getToken();
						
						DebugLog.logMessage(context, 2, "CommanderUtil", "FCM Token: " + regId);
						
						if (regId.isEmpty())
							return;
						
						CommanderUtil.saveTokenAndSend(context, regId);
					}
				});
		}
		catch (Exception e)
		{
			DebugLog.logError(context, "CommanderUtil", "Unable to update FCM token.", e);
		}
	}

	private static void sendRegistrationIdToBackend(Context context, String regId)
	{
		logDebug(context, "sendRegistrationIdToBackend()");
		
		// The backend call needs stored credentials, so tokens obtained before login are kept
		// locally but not uploaded here.
		if (!CommanderUtil.isRegistered(context))
		{
			logDebug(context, "Unable to updload token. Not logged in.");
			return;
		}
		
		JSONObject jsonRequest = new JSONObject();
		SharedPreferences settings = Utils.getPrefs(context);
		
		try
		{
			jsonRequest.put("action", "addDevice");
			jsonRequest.put("userId", settings.getString("com-username", ""));
			jsonRequest.put("auth", settings.getString("com-auth", ""));
			jsonRequest.put("deviceId", CommanderUtil.getDeviceId(context));
			jsonRequest.put("cmId", regId);
			jsonRequest.put("cmIdType", "fcm");
			// Billing flags are sent as the strings "true" or "false".
			jsonRequest.put("isPro", Boolean.toString(BillingUtil.isPro(context)));
			jsonRequest.put("isElite", Boolean.toString(BillingUtil.isElite(context)));
			
			String msisdn = WheresMyAndroidUtils.getPhoneNumber(context);
			
			// The phone number is added only when one can be read.
			if (msisdn != null)
				jsonRequest.put("phoneNumber", msisdn);
		}
		catch (JSONException e)
		{
			logWithException(context, 4, "Unable to create request.", e);
			return;
		}
		
		// The response is not examined, so a failed upload goes unnoticed here.
		HTTPRequestService.sendJsonRequest(context, HTTPRequestService.toUrl("https://backend.example/mobile_api"), jsonRequest, 3);
	}

	public static void setAccessAllowed(Context context, boolean accessAllowed)
	{
		if (context == null)
			return;
		Utils.getPrefs(context).edit().putBoolean("com-access-allowed", accessAllowed).apply();
	}

	private static void storeToken(Context context, String regId)
	{
		logDebug(context, "--storeToken--");
		SharedPreferences settings = Utils.getPrefs(context);
		int appVersion = WheresMyAndroidUtils.getAppVersion(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("com-gcm-id", regId);
		// The current app version is stored next to the token in the same edit.
		editor.putInt("wmd-last-version", appVersion);
		editor.apply();
	}

	public static void saveTokenAndSend(final Context context, final String regId)
	{
		// Null or empty tokens are ignored, so nothing is stored or sent.
		if (regId == null || regId.isEmpty())
			return;
		
		storeToken(context, regId);
		// Send backend an id that it can use to send messages back to the device
		Thread thread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				sendRegistrationIdToBackend(context, regId);
			}
		});
		thread.start();
	}
}
