/*
 * Runs the advanced settings screen, where each preference is bound to a switch or row in the
 * layout. onCreate builds the views and listeners, copies stored preferences into the switches,
 * then sets up analytics. onPause writes the switch states and the measureUnit field back to the
 * same preferences, so edits are stored only when the screen pauses. A code typed into
 * CodeEntryDialog goes to handleSecretCode, which may change stored flags or send a coupon request
 * to HTTPRequestService. The reply comes back as a local broadcast, and responseReceiver matches
 * it against requestId before passing it to handleResponse.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.HTTPRequestService;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.setupmenus.Permissions;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedMenu extends BaseMenu {
	private static final String TAG = "AdvancedMenu";

	/**
	 * Static, so every instance of this screen shares these two objects, and each onCreate
	 * replaces them with a new tracker.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	private Activity activity;
	private SwitchCompat stealthSwitch;
	/**
	 * Index of the selected unit, where 0 is stored as "us" and 1 as "metric". updateUnitSummary
	 * also uses it as a position in the measure_units array. MeasureUnitDialog reads and writes it
	 * through the getter and setter.
	 */
	private int measureUnit = 0;
	private SwitchCompat updatesSwitch;
	private SwitchCompat messageSystemSwitch;
	private SwitchCompat debugSwitch;

	/**
	 * Caches the enable_debug preference on the first log call, so flipping the debug switch on
	 * this screen does not change how this instance logs.
	 */
	private boolean debugLoaded = false;
	private boolean debugEnabled = false;

	/**
	 * Created only when a coupon request is sent, so handleResponse must check it for null before
	 * dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Tag of the most recent coupon request, taken from the high 64 bits of a random UUID. Replies
	 * carrying any other tag are ignored, and the field stays 0 until a request is made.
	 */
	private long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		logInfo("--onCreate--");

		// Order matters: loadSettings writes into the switch fields, so initViews must assign them
		// first.
		initViews();
		loadSettings();
		initAnalytics();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logInfo("--onDestroy--");
		// A coupon request may still be pending; its reply must not reach this closed screen.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(responseReceiver);
	}

	private void initAnalytics() {
		// On SDK levels below 9 the static fields are left as they were, which is null if no
		// earlier instance set them.
		if (Build.VERSION.SDK_INT < 9)
			return;

		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
	}

	private void initViews() {
		setContentView(R.layout.menu_advanced);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.advanced_menu_title);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// For ad-free users the scroll view's bottom padding is set to zero; its other three
		// paddings are kept as they are.
		if (BillingUtil.isAdFree(activity)) {
			ScrollView scrollView = (ScrollView) findViewById(R.id.content_scrollview);
			scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
		}

		findViewById(R.id.advanced_menu_hide_icon_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, HideLauncher.class);
				startActivity(intent);
			}
		});

		// Play builds hide the launcher-hiding, call and stealth rows with their dividers. Their
		// listeners are still attached below but cannot be reached.
		if (WheresMyAndroidUtils.isPlayBuild()) {
			findViewById(R.id.advanced_menu_hide_icon_view).setVisibility(View.GONE);
			findViewById(R.id.advanced_menu_call_view).setVisibility(View.GONE);
			findViewById(R.id.advanced_menu_call_divider_view).setVisibility(View.GONE);
			findViewById(R.id.advanced_menu_stealth_view).setVisibility(View.GONE);
			findViewById(R.id.advanced_menu_stealth_divider_view).setVisibility(View.GONE);
		}

		findViewById(R.id.advanced_menu_call_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CallMenu.class);
				startActivity(intent);
			}
		});

		stealthSwitch = (SwitchCompat) findViewById(R.id.advanced_menu_stealth_switch);
		stealthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The dialog only informs the user; it does not uncheck the switch. The checked
				// state is stored by saveSettings on the next pause, just like any other state.
				if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// show the KitKat error for stealth mode
					logAtLevel(4, "Kitkat");
					// The dialog is posted 200 ms after the tap instead of being shown at once;
					// the unit, reset and code rows use the same delay.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
									AdvancedMenu.this);
							builder.setTitle(
									com.talvato.android.quinoa.lib.R.string.app_name)
									.setMessage(R.string.advanced_menu_stealth_mode_kitkat_error)
									.setPositiveButton(R.string.ok, null);
							builder.create().show();
						}
					}, 200);

				}

			}
		});
		findViewById(R.id.advanced_menu_stealth_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stealthSwitch.toggle();
			}
		});

		findViewById(R.id.advanced_menu_unit_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();

				handler.postDelayed(new Runnable() {
					public void run() {
						// A fragment shown after the activity saved its state would throw
						// IllegalStateException, so the dialog is skipped if the delay ran past
						// onSaveInstanceState. The code entry row uses the same guard.
						if (!getSupportFragmentManager().isStateSaved()) {
							MeasureUnitDialog dialog = new MeasureUnitDialog();
							dialog.show(getSupportFragmentManager(), "WMD-Unit-Selection");
						}
					}
				}, 200);
			}
		});

		updatesSwitch = (SwitchCompat) findViewById(R.id.advanced_menu_updates_switch);
		findViewById(R.id.advanced_menu_updates_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatesSwitch.toggle();
			}
		});

		messageSystemSwitch = (SwitchCompat) findViewById(R.id.advanced_menu_message_system_switch);
		findViewById(R.id.advanced_menu_message_system_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageSystemSwitch.toggle();
			}
		});

		findViewById(R.id.advanced_menu_reset_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();

				handler.postDelayed(new Runnable() {
					public void run() {
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AdvancedMenu.this);
						builder.setTitle(R.string.advanced_menu_reset_settings_title)
								.setMessage(R.string.advanced_menu_reset_settings_confirm)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// loadSettings must run between the reset and finish.
										// finish triggers onPause, and saveSettings would
										// otherwise write the old switch states back over the
										// cleared keys. apply updates the in-memory preferences at
										// once, so loadSettings already sees the defaults.
										resetSettings();
										loadSettings();

										finish();
									}
								})
								.setNegativeButton(R.string.no, null);

						builder.create().show();

					}
				}, 200);
			}
		});

		findViewById(R.id.advanced_menu_activity_log_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ActivityLog.class);
				startActivity(intent);
			}
		});

		debugSwitch = (SwitchCompat) findViewById(R.id.advanced_menu_debug_enable_switch);
		findViewById(R.id.advanced_menu_debug_enable_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debugSwitch.toggle();
			}
		});

		findViewById(R.id.advanced_menu_send_debug_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flushes buffered entries first so that the debug_log preference read next holds
				// the latest lines.
				DebugLog.flushDebugLog(activity);

				SharedPreferences sharedPref = AppUtils.getPreferences(activity);
				String debugLogString = sharedPref.getString("debug_log", "");

				TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				String networkOperator = "na";
				// Falls back to "na" only when no telephony service exists. Otherwise the SIM
				// operator name is used, whatever it contains.
				if (telephonyManager != null) {
					networkOperator = telephonyManager.getSimOperatorName();
				}

				// The mail body is the version name, the operator, the product and release, a
				// blank line, and then the whole stored log.
				String deviceInfo = Build.PRODUCT + " " + Build.VERSION.RELEASE;

				// Elite is checked before Pro, so a user with both flags gets the Elite subject.
				if (BillingUtil.isElite(activity)) {
					sendEmail("support@mail.example", "Where's My " + "Android Debug Log (Elite)", "WMD " + WheresMyAndroidUtils.getVersionName(activity) + "\n" + networkOperator + "\n" + deviceInfo + "\n" + "\n" + debugLogString);
				} else if (BillingUtil.isPro(activity)) {
					sendEmail("support@mail.example", "Where's My " + "Android Debug Log (Pro)", "WMD " + WheresMyAndroidUtils.getVersionName(activity) + "\n" + networkOperator + "\n" + deviceInfo + "\n" + "\n" + debugLogString);
				} else {
					sendEmail("support@mail.example", "Where's My " + "Android Debug Log", "WMD " + WheresMyAndroidUtils.getVersionName(activity) + "\n" + networkOperator + "\n" + deviceInfo + "\n" + "\n" + debugLogString);
				}
			}
		});

		findViewById(R.id.advanced_menu_enter_code_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();

				handler.postDelayed(new Runnable() {
					public void run() {
						if (!getSupportFragmentManager().isStateSaved()) {
							CodeEntryDialog dialog = new CodeEntryDialog();
							dialog.show(getSupportFragmentManager(), "WMD-Enter-Code");
						}
					}
				}, 200);
			}
		});

		findViewById(R.id.advanced_menu_terms_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent();
				browserIntent.setAction(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://site.example/terms.html"));
				startActivity(browserIntent);
			}
		});

		findViewById(R.id.advanced_menu_privacy_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent();
				browserIntent.setAction(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://site.example/privacy.html"));
				startActivity(browserIntent);
			}
		});

		findViewById(R.id.advanced_menu_ad_optout_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = AppUtils.getPreferences(activity);
				// A missing locationSharingAccepted key counts as accepted, the same default that
				// loadSettings and resetSettings use.
				boolean isLocationSharingEnabled = sharedPreferences.getBoolean("locationSharingAccepted", true);

				// The label always names the opposite action: after opting out it offers opt-in,
				// and the reverse. The new choice is also reported through sendPolicyAcceptance
				// with null as its second argument.
				if (isLocationSharingEnabled) {
					Permissions.disableLocationSharing(activity, true);
					Toast.makeText(activity, R.string.advanced_menu_ad_optout_title, Toast.LENGTH_SHORT).show();
					((TextView) findViewById(R.id.advanced_menu_ad_optout_textview)).setText(R.string.advanced_menu_ad_optin_title);

					WheresMyAndroidUtils.sendPolicyAcceptance(activity, null, Boolean.FALSE);

				} else {
					Permissions.enableLocationSharing(activity, true);
					Toast.makeText(activity, R.string.advanced_menu_ad_optin_title, Toast.LENGTH_SHORT).show();
					((TextView) findViewById(R.id.advanced_menu_ad_optout_textview)).setText(R.string.advanced_menu_ad_optout_title);

					WheresMyAndroidUtils.sendPolicyAcceptance(activity, null, Boolean.TRUE);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		logInfo("--onPause--");

		saveSettings();
	}

	@Override
	public void onResume() {
		super.onResume();

		logInfo("--onResume--");

		SharedPreferences sharedPref = AppUtils.getPreferences(activity);
		// Debug options stay greyed out until allow_debug is set, either by default from
		// FlagConstants or through the debug code. Running this in onResume picks up a change made
		// while the screen was paused.
		setDebugOptionsEnabled(sharedPref.getBoolean("allow_debug", FlagConstants.allowDebug));
	}

	private void loadSettings() {
		SharedPreferences sharedPref = AppUtils.getPreferences(activity);
		// Only sideload builds read the stealth switch from storage; otherwise it keeps its layout
		// default.
		if (WheresMyAndroidUtils.isSideloadBuild()) {
			stealthSwitch.setChecked(sharedPref.getBoolean("stealth_mode_enabled", FlagConstants.stealthModeDefault));
		}
		// Any stored value other than "us" or "metric" leaves measureUnit unchanged, which is 0 on
		// a fresh screen.
		String measureUnit = sharedPref.getString("measure_unit", "us");
		if (measureUnit.equals("us")) {
			setMeasureUnit(0);
		} else if (measureUnit.equals("metric")) {
			setMeasureUnit(1);
		}
		updateUnitSummary();
		updatesSwitch.setChecked(sharedPref.getBoolean("enable_update_notification_system", FlagConstants.updatePushEnableDefault));
		messageSystemSwitch.setChecked(sharedPref.getBoolean("enable_message_system", FlagConstants.messageSystemEnableDefault));
		debugSwitch.setChecked(sharedPref.getBoolean("enable_debug", FlagConstants.enableDebug));

		// The opt-out row label shows the action available now: opt out while sharing is accepted,
		// opt in once it is not.
		boolean isLocationSharingEnabled = sharedPref.getBoolean("locationSharingAccepted", true);

		if (isLocationSharingEnabled) {
			((TextView) findViewById(R.id.advanced_menu_ad_optout_textview)).setText(R.string.advanced_menu_ad_optout_title);
		} else {
			((TextView) findViewById(R.id.advanced_menu_ad_optout_textview)).setText(R.string.advanced_menu_ad_optin_title);
		}
	}

	private void saveSettings() {

		SharedPreferences.Editor editor = AppUtils.getPreferences(activity).edit();

		// Non-sideload builds delete the stealth key, so switching builds never carries over a
		// stealth setting.
		if (WheresMyAndroidUtils.isSideloadBuild()) {
			editor.putBoolean("stealth_mode_enabled", stealthSwitch.isChecked());
		} else {
			editor.remove("stealth_mode_enabled");
		}

		// Only indices 0 and 1 map to a stored string; any other value leaves measure_unit as it
		// was.
		switch (measureUnit) {
			case 0:
				editor.putString("measure_unit", "us");
				break;
			case 1:
				editor.putString("measure_unit", "metric");
				break;
		}

		editor.putBoolean("enable_update_notification_system", updatesSwitch.isChecked());
		editor.putBoolean("enable_message_system", messageSystemSwitch.isChecked());
		editor.putBoolean("enable_debug", debugSwitch.isChecked());
		// Turning debugging off also empties the stored log, so a later debug mail starts with
		// nothing old in it.
		if (!debugSwitch.isChecked()) {
			editor.putString("debug_log", "");
		}

		// apply writes to memory at once and to disk in the background, so a value read right
		// after this already sees the new state.
		editor.apply();
	}

	private void sendEmail(String emailToSend, String emailSubject, String emailBody) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailToSend});
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, emailBody);
			// A chooser lets the user pick the mail app. The catch only logs, so if no app can
			// handle the intent nothing is shown to the user.
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (Exception e) {
			logAtLevelWithError(4, "Failed to send email", e);
		}
	}

	/**
	 * Lists the measure_units array with the current index preselected. A tap stores the new index
	 * and refreshes the summary, and the value is persisted on the next onPause. It casts its host
	 * to AdvancedMenu, so it works only inside this activity.
	 */
	public static class MeasureUnitDialog extends androidx.fragment.app.DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int choice = ((AdvancedMenu) getActivity()).getMeasureUnit();

			// Use the Builder class for convenient dialog construction
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.advanced_menu_measure_unit_summary)
					.setSingleChoiceItems(R.array.measure_units, choice, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((AdvancedMenu) getActivity()).setMeasureUnit(id);
							((AdvancedMenu) getActivity()).updateUnitSummary();
							getDialog().cancel();
						}
					})
					.setNegativeButton(R.string.cancel, null);
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Shows a one-line text field and hands the entered text to handleSecretCode when the user
	 * presses enter; cancel does nothing.
	 */
	public static class CodeEntryDialog extends androidx.fragment.app.DialogFragment {

		EditText codeInput;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

			// Create a LinearLayout to hold the code input
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);

			// Add the code input to the layout.
			codeInput = new EditText(getContext());
			// Margins are raw pixels, 30 at the top and 64 on each side, so they are not scaled by
			// screen density.
			layoutParams.topMargin = 30;
			layoutParams.leftMargin = 64;
			layoutParams.rightMargin = 64;
			codeInput.setLayoutParams(layoutParams);
			codeInput.setTextColor(getResources().getColor(R.color.edittext_color));
			codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = new InputFilter[1];
			// Input is capped at 16 characters, so longer codes can never be entered.
			FilterArray[0] = new InputFilter.LengthFilter(16);
			codeInput.setFilters(FilterArray);
			layout.addView(codeInput);

			// Set the action buttons
			builder.setTitle(R.string.advanced_menu_enter_code_title)
					.setView(layout)
					.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((AdvancedMenu) getActivity()).handleSecretCode(codeInput.getText().toString());
						}
					})
					.setNegativeButton(R.string.cancel, null);

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Only tells the user the free year was granted and has a single OK button; it changes no
	 * state itself.
	 */
	public static class CouponDialog extends androidx.fragment.app.DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

			// Set the message and button
			builder.setMessage("Your 1 year free subscription has been unlocked. You can upgrade in the Upgrade menu to start subscription.")
					.setPositiveButton(R.string.ok, null);

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Indexes the array with measureUnit, so a value outside the array's range would throw here.
	 */
	private void updateUnitSummary() {
		String[] measureUnits = getResources().getStringArray(R.array.measure_units);
		((TextView) findViewById(R.id.advanced_menu_unit_summary_textview)).setText(measureUnits[measureUnit]);
	}

	private void logAtLevel(int level, String msg) {
		logAtLevelWithError(level, msg, null);
	}

	/**
	 * The first call reads enable_debug once; later calls reuse the cached debugEnabled for every
	 * entry they persist.
	 */
	private void logAtLevelWithError(int level, String msg, Exception e) {

		if (!debugLoaded) {
			SharedPreferences sharedPref = AppUtils.getPreferences(this);
			debugEnabled = sharedPref.getBoolean("enable_debug", FlagConstants.enableDebug);
			debugLoaded = true;
		}

		DebugLog.logAndPersist(this, level, TAG, msg, e, debugEnabled);
	}

	private void logInfo(String msg) {
		logAtLevel(1, msg);
	}

	/**
	 * Enables or disables both debug rows and the switch together, and recolours their two labels
	 * to the normal or disabled text colour.
	 */
	private void setDebugOptionsEnabled(boolean enabled) {
		findViewById(R.id.advanced_menu_debug_enable_view).setEnabled(enabled);
		debugSwitch.setEnabled(enabled);
		findViewById(R.id.advanced_menu_send_debug_view).setEnabled(enabled);

		TextView[] optionViews = new TextView[]{(TextView) findViewById(R.id.advanced_menu_debug_enable_textview), (TextView) findViewById(R.id.advanced_menu_send_debug_textview)};
		if (enabled) {
			for (TextView optionView : optionViews) {
				optionView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
			}
		} else {
			for (TextView optionView : optionViews) {
				optionView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			}
		}
	}

	/**
	 * Codes are matched ignoring case, and the first matching branch wins. Text that matches no
	 * code is dropped without any message.
	 */
	private void handleSecretCode(String code) {

		if (code.equalsIgnoreCase("wmdlock")) {
			BillingUtil.lockVersion(this);
			Toast.makeText(this, R.string.wmd_lock, Toast.LENGTH_LONG).show();
		} else if (code.equalsIgnoreCase("wmdscdfnyl")) {
			BillingUtil.unlockPro(this);
			logInfo("Version changed to pro");
			Toast.makeText(this, R.string.wmd_unlock, Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_OK);
			finish();
		} else if (code.equalsIgnoreCase("1year")) {
			// A free-year coupon needs Pro. Elite users who are registered redeem it with the
			// server. Pro users without Elite get a local flag and the coupon dialog at once.
			if (!BillingUtil.isPro(activity)) {
				Toast.makeText(activity, "You must have Pro for this coupon to work.", Toast.LENGTH_SHORT).show();
			} else if (BillingUtil.isElite(activity)) {
				// An unregistered Elite user gets no message or dialog, because the method returns
				// before any feedback is shown.
				if (!CommanderUtil.isRegistered(activity)) {
					return;
				}

				// The dialog is cancelable, but cancelling it does not stop the request. The reply
				// is still handled if it arrives while the receiver is registered.
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage("Redeeming Coupon...");
				progressDialog.setCancelable(true);
				progressDialog.show();

				// request update
				LocalBroadcastManager.getInstance(activity).registerReceiver(responseReceiver,
						new IntentFilter("com.telmevio.wheresmydroid.httpRequest.RESPONSE_BROADCAST"));

				// The receiver is registered before the service starts, so a fast reply cannot be
				// missed.
				Intent intent = new Intent(activity, HTTPRequestService.class);
				Bundle postData = new Bundle();
				JSONObject postParameters = new JSONObject();

				SharedPreferences sharedPref = AppUtils.getPreferences(activity);

				// If building the JSON fails, the error is logged and the request is still sent
				// with whatever fields were added.
				try {
					postParameters.put("action", "handleEliteCoupon");
					postParameters.put("userId", sharedPref.getString("com-username", ""));
					postParameters.put("auth", sharedPref.getString("com-auth", ""));
				} catch (JSONException e) {
					logAtLevelWithError(4, "Unable to build request", e);
				}

				// The tag goes out with the request and must come back unchanged, because
				// responseReceiver compares it with this field.
				requestId = UUID.randomUUID().getMostSignificantBits();

				postData.putLong("com.telmevio.httpRequest.UID", requestId);
				postData.putString("com.telmevio.httpRequest.URL", "https://backend.example/mobile_api");
				postData.putString("com.telmevio.httpRequest.REQUEST_DATA", postParameters.toString());

				intent.putExtras(postData);
				startService(intent);
			} else {
				SharedPreferences preferences = AppUtils.getPreferences(activity);
				// commit writes synchronously, so the flag is on disk before the dialog appears.
				preferences.edit().putBoolean("eliteFreeYearCoupon", true).commit();

				CouponDialog dialog = new CouponDialog();
				dialog.show(getSupportFragmentManager(), "WMD-Coupon");
			}
		} else if (code.equalsIgnoreCase("Jordan.Sample")) {
			// Sets the version preference to 3 and confirms with a toast.
			SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
			editor.putInt("version", 3);
			editor.commit();
			logInfo("Version changed to dev mode");
			Toast.makeText(this, "Hello Jordan Sample, dev mode is unlocked", Toast.LENGTH_LONG).show();
		} else if (code.equalsIgnoreCase("casey")) {
			Toast.makeText(this, "Yes, Casey Example knows the guy that made this app!!", Toast.LENGTH_LONG).show();
			Toast.makeText(this, "And you should never doubt him again", Toast.LENGTH_LONG).show();
		} else if (code.equalsIgnoreCase("debug")) {
			// Lets the debug switch and send-log row be used at once, without waiting for the next
			// onResume.
			SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
			editor.putBoolean("allow_debug", true);
			editor.commit();
			setDebugOptionsEnabled(true);
		} else if (code.equalsIgnoreCase("debugcon")) {
			// Only stores the enable_debug_console flag; nothing on this screen reads it.
			SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
			editor.putBoolean("enable_debug_console", true);
			editor.commit();
			Toast.makeText(this, "Debug Console Enabled", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the server reply. A success flag true picks a message by its code, and any other reply
	 * uses a smaller set of codes. The progress dialog is dismissed before any result is shown.
	 */
	private void handleResponse(String responseData) {
		if (progressDialog != null)
			progressDialog.dismiss();

		if (responseData == null) {
			Toast.makeText(activity, getString(R.string.commander_err_invalid_response), Toast.LENGTH_SHORT).show();
			return;
		}

		logAtLevel(2, responseData);

		// Starts as an empty object so that unparseable text reads as success false, code 0. For
		// example, a reply of "oops" falls through to the unknown-error toast.
		JSONObject response = new JSONObject();

		try {
			response = new JSONObject(responseData);
		} catch (JSONException e) {
		}

		// Code 100 is the only path that grants the coupon dialog. For example,
		// {"success":true,"code":100} shows CouponDialog.
		if (response.optBoolean("success", false)) {
			switch (response.optInt("code")) {
				case 111:
					Toast.makeText(activity, getString(R.string.commander_err_no_response), Toast.LENGTH_SHORT).show();
					break;
				case 112:
					Toast.makeText(activity, getString(R.string.commander_err_invalid_response), Toast.LENGTH_SHORT).show();
					break;
				case 100:
					CouponDialog dialog = new CouponDialog();
					dialog.show(getSupportFragmentManager(), "WMD-Coupon");
					break;
				case 122:
					Toast.makeText(activity, getString(R.string.commander_err_signature), Toast.LENGTH_SHORT).show();
					break;
				default:
					// Other success codes show the server's message, or the generic unknown text
					// if the message is missing or empty.
					String message = response.optString("message", "");
					if (message.length() <= 0) {
						message = getString(R.string.commander_err_unknown);
					}
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					break;
			}
		} else {
			switch (response.optInt("code")) {
				// Code 50 on a failed reply shows nothing at all.
				case 50:
					break;
				case 51:
					Toast.makeText(activity, getString(R.string.commander_err_no_response), Toast.LENGTH_SHORT).show();
					break;

				default:
					Toast.makeText(activity, getString(R.string.commander_err_unknown), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Registered only while a coupon request is pending. It unregisters itself after a matching
	 * reply, and onDestroy removes it if the screen closes first.
	 */
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			Bundle extras = intent.getExtras();
			if (extras == null)
				return;

			// A missing tag reads as 0, which matches only while requestId is still 0.
			if (requestId != extras.getLong("com.telmevio.httpRequest.UID", 0)) {
				logAtLevel(3, "not a message for us: " + requestId);
				return;
			}

			// A matching broadcast without a RESPONSE extra leaves the receiver registered and
			// waiting for a later one.
			if (extras.containsKey("com.telmevio.httpRequest.RESPONSE")) {
				handleResponse(extras.getString("com.telmevio.httpRequest.RESPONSE"));
				LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
			}
		}
	};

	private int getMeasureUnit() {
		return measureUnit;
	}

	private void setMeasureUnit(int newMeasureUnit) {
		measureUnit = newMeasureUnit;
	}

	/**
	 * Clears every preference except the fixed set of keys read below, which covers purchase,
	 * setup, policy, account and launcher-hiding state. All other settings, including the ones on
	 * this screen, fall back to their defaults.
	 */
	private void resetSettings() {
		logInfo("clearSettings");

		logInfo("setting the defaults...");

		try {
			SharedPreferences prefs = AppUtils.getPreferences(activity);

			int version = prefs.getInt("version", 0);
			boolean versionPro = prefs.getBoolean("versionPro", false);
			boolean versionElite = prefs.getBoolean("versionElite", false);
			long installDate = prefs.getLong("installDate", 0);
			long proPurchaseDate = prefs.getLong("proPurchaseDate", 0);
			long elitePurchaseDate = prefs.getLong("elitePurchaseDate", 0);
			long eliteExpirationDate = prefs.getLong("eliteExpireTime", 0);
			boolean eliteVerifyPurchase = prefs.getBoolean("eliteVerifiedPurchase", false);
			String elitePurchaseSku = prefs.getString("elitePurcahseSku", "");
			int curMarkVersion = prefs.getInt("cur_mark_version", 0);
			int lastMsgVersion = prefs.getInt("last_message_version", 0);
			boolean firstRunSixPointOh = prefs.getBoolean("firstRunSixPointOh", true);
			boolean firstTimeMessageShown = prefs.getBoolean("firsttimemessage", FlagConstants.firstTimeMessageDefault);
			boolean setupShown = prefs.getBoolean("setup_shown", false);
			boolean smsDepMessage1 = prefs.getBoolean("smsDepMessage1", false);
			int policyAcceptedVersion = prefs.getInt("policyAcceptedVersion", 0);
			boolean locationSharingAccepted = prefs.getBoolean("locationSharingAccepted", true);
			long locationSharingAcceptedDate = prefs.getLong("locationSharingAcceptedDate", 0);
			String locationSharingAcceptedCbMethod = prefs.getString("locationSharingElnezoMethod", null);
			String locationSharingAcceptedCbText = prefs.getString("locationSharingElnezoText", null);
			boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
			boolean isDeviceRegistered = prefs.getBoolean("is_device_reg", false);
			String comUsername = prefs.getString("com-username", "");
			String comAuth = prefs.getString("com-auth", "");
			String comDeviceId = prefs.getString("com-device-id", "");
			String comDeviceName = prefs.getString("com-device-name", "");
			String comGcmId = prefs.getString("com-gcm-id", "");
			boolean comAccessAllowed = prefs.getBoolean("com-access-allowed", true);
			int wmdLastVersion = prefs.getInt("wmd-last-version", 0);
			boolean loadedDevicePro = prefs.getBoolean("loaded-device-pro", false);
			boolean hideLauncherEnabled = prefs.getBoolean("hide_launcher_enabled", false);
			String verifiedEmails = prefs.getString("verifiedEmails", null);

			// SharedPreferences applies clear before any put in the same editor, whatever the call
			// order, so the saved values survive. A null string put removes its key, so keys that
			// were absent stay absent.
			prefs.edit().clear()
					.putInt("version", version)
					.putBoolean("versionPro", versionPro)
					.putBoolean("versionElite", versionElite)
					.putLong("installDate", installDate)
					.putLong("proPurchaseDate", proPurchaseDate)
					.putLong("elitePurchaseDate", elitePurchaseDate)
					.putLong("eliteExpireTime", eliteExpirationDate)
					.putBoolean("eliteVerifiedPurchase", eliteVerifyPurchase)
					.putString("elitePurcahseSku", elitePurchaseSku)
					.putInt("cur_mark_version", curMarkVersion)
					.putInt("last_message_version", lastMsgVersion)
					.putBoolean("firstRunSixPointOh", firstRunSixPointOh)
					.putBoolean("firsttimemessage", firstTimeMessageShown)
					.putBoolean("setup_shown", setupShown)
					.putBoolean("smsDepMessage1", smsDepMessage1)
					.putInt("policyAcceptedVersion", policyAcceptedVersion)
					.putBoolean("locationSharingAccepted", locationSharingAccepted)
					.putLong("locationSharingAcceptedDate", locationSharingAcceptedDate)
					.putString("locationSharingElnezoMethod", locationSharingAcceptedCbMethod)
					.putString("locationSharingElnezoText", locationSharingAcceptedCbText)
					.putBoolean("is_logged_in", isLoggedIn)
					.putBoolean("is_device_reg", isDeviceRegistered)
					.putString("com-username", comUsername)
					.putString("com-auth", comAuth)
					.putString("com-device-id", comDeviceId)
					.putString("com-device-name", comDeviceName)
					.putString("com-gcm-id", comGcmId)
					.putBoolean("com-access-allowed", comAccessAllowed)
					.putInt("wmd-last-version", wmdLastVersion)
					.putBoolean("loaded-device-pro", loadedDevicePro)
					.putBoolean("hide_launcher_enabled", hideLauncherEnabled)
					.putString("verifiedEmails", verifiedEmails)
					.apply();

		} catch (Exception e) {
			// On failure only a log entry is written, and the success toast below is still shown.
			logAtLevelWithError(4, "Failed to save settings", e);
		}

		Toast.makeText(this, R.string.advanced_menu_reset_settings_done, Toast.LENGTH_LONG).show();
		logInfo("clear settings done");

	}

}
