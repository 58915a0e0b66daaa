/*
 * Settings screen for the actions run on automatic theft detection: an email with chosen
 * attachments, a screen lock with its password, a ring option, and a notification with a title and
 * message. onCreate builds the views and then pushes the stored preferences into switches and
 * fields. onResume refreshes enabled states and summaries and listens for verified email
 * addresses, and onPause writes every value back to SharedPreferences and stops listening. The
 * nested DialogFragments each edit one value through the activity's private accessors, casting
 * getActivity(), so they work only when hosted by this activity. Turning on the screen lock
 * without device admin rights leads to the system admin request under request code 1, whose result
 * onActivityResult maps back onto the switch.
 */
package com.elritec.wheresmyandroid.menus;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public
class AutoTheftDetectionActionsMenu extends BaseMenu {

	/**
	 * Sentinel stored in place of a real address, and the default when none is stored.
	 * updateEmailAddressText expands it into a "Commander" label, and EmailRecipientDialog maps
	 * that label back to this key.
	 */
	private static final String KEY_EMAIL_ADDRESS_COMMANDER = "Commander_Email";

	/**
	 * Static, so every instance of the screen shares the one tracker set in initAnalytics; both
	 * stay null on API levels below 9.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * Set to this activity in onCreate before initViews, since loadSettings, the device admin
	 * checks and the broadcast helpers all read it.
	 */
	private Context context;

	private SwitchCompat emailSwitch;
	private View emailAddressView;
	private TextView emailAddressTitleView;
	private TextView emailAddressSummaryView;
	private View emailOptionsView;
	private TextView emailOptionsTitleView;
	private TextView emailOptionsSummaryView;
	private SwitchCompat screenLockSwitch;
	private View screenLockPasswordView;
	private TextView screenLockPasswordTitleView;
	private TextView screenLockPasswordSummaryView;
	private SwitchCompat ringSwitch;
	private SwitchCompat notificationSwitch;
	private View notificationTitleView;
	private TextView notificationTitleTitleView;
	private View notificationMessageView;
	private TextView notificationMessageTitleView;

	/**
	 * Holds a real address, the sentinel key, or null/empty, which the summary shows as "none".
	 */
	public String emailAddress;
	/**
	 * Four flags in a fixed order: front camera, back camera, GPS, stats. The index must match
	 * both the atd_email_options string array and the indexes saveSettings reads.
	 */
	List<Boolean> emailOptions;
	/**
	 * Null until a password is stored or entered; saveSettings writes whatever is here, null
	 * included.
	 */
	public String screenLockPassword;
	private String notificationTitle;
	private String notificationMessage;

	/**
	 * Cached copy of the "enable_debug" preference; debugFlagLoaded records that it was read, so
	 * prefs are read once per instance.
	 */
	private boolean debugEnabled = false;
	private boolean debugFlagLoaded = false;

	private void initAnalytics() {
		// Skip on API levels below 9.
		if (Build.VERSION.SDK_INT < 9) {
			return;
		}
		// getInstance takes this activity as its context, so this must run after the activity
		// exists, as it does at the end of onCreate.
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		tracker.enableAdvertisingIdCollection(true);
	}

	/**
	 * Each option row is wired so a tap anywhere on it toggles its switch. The switches that gate
	 * other rows (email, screen lock, notification) refresh enabled states through
	 * updateViewStates. Rows that edit a value open their dialog after a short delay.
	 */
	private void initViews() {
		// All views are assigned here before loadSettings calls setChecked. Those calls fire the
		// listeners below, and updateViewStates touches every one of these fields.
		this.setContentView(R.layout.menu_auto_theft_actions);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView titleView = (TextView) findViewById(R.id.toolbar_title_textview);
		titleView.setText(R.string.auto_theft_actions_menu_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// Enable email.
		emailSwitch = (SwitchCompat) findViewById(R.id.auto_theft_actions_menu_email_enable_switch);
		// toggle() fires the switch's change listener just as a direct tap on the switch does.
		findViewById(R.id.auto_theft_actions_menu_email_enable_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailSwitch.toggle();
			}
		});
		// Keeps the address and options rows enabled and coloured to match this switch.
		emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public
			void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateViewStates();
			}
		});

		emailAddressView = findViewById(R.id.auto_theft_actions_menu_email_address_view);
		emailAddressTitleView = (TextView) findViewById(R.id.auto_theft_actions_menu_email_address_title_textview);
		emailAddressSummaryView = (TextView) findViewById(R.id.auto_theft_actions_menu_email_address_summary_textview);
		emailAddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View view) {
				// The dialog opens 200 ms after the tap, on the main thread, unless the screen has
				// saved its state meanwhile (the user left it).
				new Handler().postDelayed(new Runnable() {
					@Override
					public
					void run() {
						// Showing a fragment after state is saved would throw, so the dialog is
						// simply skipped in that case.
						if (!getSupportFragmentManager().isStateSaved()) {
							EmailRecipientDialog rcptDialog = new EmailRecipientDialog();
							rcptDialog.show(getSupportFragmentManager(), "WMD-Email-Address");
						}
					}
				}, 200);

			}
		});

		// Options row: opens the multi-choice dialog whose OK button writes back into
		// emailOptions.
		emailOptionsView = findViewById(R.id.auto_theft_actions_menu_email_options_view);
		emailOptionsTitleView = (TextView) findViewById(R.id.auto_theft_actions_menu_email_options_title_textview);
		emailOptionsSummaryView = (TextView) findViewById(R.id.auto_theft_actions_menu_email_options_summary_textview);
		emailOptionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View view) {
				// Same delayed, state-checked pattern as the address row.
				new Handler().postDelayed(new Runnable() {
					@Override
					public
					void run() {
						if (!getSupportFragmentManager().isStateSaved()) {
							EmailOptionsDialog optsDialog = new EmailOptionsDialog();
							optsDialog.show(getSupportFragmentManager(), "WMD-Email-Options");
						}
					}
				}, 200);
			}
		});

		// Enable screen lock.
		screenLockSwitch = (SwitchCompat) findViewById(R.id.auto_theft_actions_menu_screen_lock_enable_switch);
		// Whole-row tap for the screen lock switch; the resulting change runs the listener from
		// createScreenLockListener.
		findViewById(R.id.auto_theft_actions_menu_screen_lock_enable_view)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public
					void onClick(View v) {
						screenLockSwitch.toggle();
					}
				});
		// A factory is used so loadSettings can detach this listener and attach a fresh one.
		screenLockSwitch.setOnCheckedChangeListener(createScreenLockListener());

		screenLockPasswordView = findViewById(R.id.auto_theft_actions_menu_screen_lock_password_view);
		screenLockPasswordTitleView = (TextView) findViewById(R.id.auto_theft_actions_menu_screen_lock_password_title_textview);
		screenLockPasswordSummaryView = (TextView) findViewById(R.id.auto_theft_actions_menu_screen_lock_password_summary_textview);
		// Password row; enabled only while the screen lock switch is on, per updateViewStates.
		screenLockPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public
					void run() {
						if (!getSupportFragmentManager().isStateSaved()) {
							ScreenLockPasswordDialog passDialog = new ScreenLockPasswordDialog();
							passDialog.show(getSupportFragmentManager(), "WMD-Screen-Lock-Password");
						}
					}
				}, 200);
			}
		});

		// Enable siren.
		ringSwitch = (SwitchCompat) findViewById(R.id.auto_theft_actions_menu_ring_switch);
		// The ring switch has no change listener because no other row depends on it.
		findViewById(R.id.auto_theft_actions_menu_ring_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View v) {
				ringSwitch.toggle();
			}
		});

		// Display notification.
		notificationSwitch = (SwitchCompat) findViewById(R.id.auto_theft_actions_menu_notification_switch);
		findViewById(R.id.auto_theft_actions_menu_notification_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public
					void onClick(View v) {
						notificationSwitch.toggle();
					}
				});
		// Enables the title and message rows only while notifications are on.
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public
			void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateViewStates();
			}
		});

		notificationTitleView = findViewById(R.id.auto_theft_actions_menu_notification_title_view);
		notificationMessageView = findViewById(R.id.auto_theft_actions_menu_notification_message_view);
		notificationTitleTitleView = (TextView) findViewById(R.id.auto_theft_actions_menu_notification_title_title_textview);
		notificationMessageTitleView = (TextView) findViewById(R.id.auto_theft_actions_menu_notification_message_title_textview);
		notificationTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View view) {
				// The Handler is created on the main thread, so the dialog is shown on that thread
				// 200 ms after the tap, unless the screen has saved its state meanwhile.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public
					void run() {
						if (!getSupportFragmentManager().isStateSaved()) {
							NotificationTitleDialog dialog = new NotificationTitleDialog();
							dialog.show(getSupportFragmentManager(), "WMD-Notification-Title");
						}
					}
				}, 200);
			}
		});

		// Same delayed pattern as the title row, opening the message editor.
		notificationMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public
			void onClick(View view) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public
					void run() {
						if (!getSupportFragmentManager().isStateSaved()) {
							NotificationMessageDialog dialog = new NotificationMessageDialog();
							dialog.show(getSupportFragmentManager(), "WMD-Notification-Message");
						}
					}
				}, 200);
			}
		});
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		logDebug("--onActivityResult--" + requestCode);
		// Code 1 matches the startActivityForResult call in NeedAdminDialog; other codes are
		// ignored here.
		switch (requestCode) {
			// Request code used when asking for device admin rights.
			case 1: {
				logDebug("SCREEN_LOCK_ADD_ADMIN");
				// The switch follows the real admin state. Checking it with admin active fires the
				// listener without showing NeedAdminDialog again; unchecking only refreshes view
				// states.
				if (DeviceAdmin.isAdminActive(context)) {
					screenLockSwitch.setChecked(true);
				} else {
					screenLockSwitch.setChecked(false);
				}
				break;
			}
		}
	}

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		// Order matters below: views first, then stored values, then analytics.
		super.onCreate(savedInstanceState);

		logDebug("--onCreate--");

		// Keep a reference to this activity as the context.
		context = this;

		// Views must exist before loadSettings pushes the stored values into them.
		initViews();

		// Each setChecked here fires its listener, which calls updateViewStates, so every view
		// field from initViews must already be assigned.
		loadSettings();

		initAnalytics();
	}

	@Override
	public
	boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feature_menus, menu);
		return true;
	}

	/**
	 * Only the help item is handled here; it opens the support page in a browser, and every other
	 * item goes to the superclass.
	 */
	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		final int itemId = item.getItemId();
		if (itemId == R.id.action_help) {
			Intent browserIntent = new Intent();
			browserIntent.setAction(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("http://help.example/support-content.html?t=atd"));
			startActivity(browserIntent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dialogs change only the in-memory fields, so this save is what persists them whenever the
	 * screen leaves the foreground.
	 */
	@Override
	public
	void onPause() {
		super.onPause();

		logDebug("--onPause--");

		saveSettings();

		// Pairs with registerEmailReceiver in onResume, so broadcasts arriving while the screen is
		// paused are not seen.
		unregisterEmailReceiver();

	}

	/**
	 * Refreshes everything shown from the fields, since returning from the admin screen or another
	 * app can change the switches.
	 */
	@Override
	public
	void onResume() {
		super.onResume();

		logDebug("--onResume--");

		// Ensure that the keyboard for the update dialog does not
		// appear when this window is first shown.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		updateViewStates();

		// Null means redisplay the stored emailAddress without changing it.
		updateEmailAddressText(null);

		updateEmailOptionsSummary();

		// Registered here and unregistered in onPause, keeping the receiver live only while the
		// screen is in front.
		registerEmailReceiver();
	}


	/**
	 * Fills switches and fields from preferences. Defaults: email on, sentinel address, all four
	 * attachments on, screen lock off, ring off, notification off, and the title and message from
	 * string resources.
	 */
	private
	void loadSettings() {
		logDebug("--loadSettings()--");

		SharedPreferences prefs = AppUtils.getPrefs(context);
		emailSwitch.setChecked(prefs.getBoolean("autoTheftActionEmailEnabled", true));
		// A missing key yields the sentinel, so a first run shows the "Commander" label rather
		// than "none".
		emailAddress = prefs.getString("autoTheftActionEmailAddress", KEY_EMAIL_ADDRESS_COMMANDER);
		// Built in the same order saveSettings reads back by index.
		emailOptions = new ArrayList<Boolean>();
		emailOptions.add(prefs.getBoolean("autoTheftActionEmailOptionCamFront", true));
		emailOptions.add(prefs.getBoolean("autoTheftActionEmailOptionCamBack", true));
		emailOptions.add(prefs.getBoolean("autoTheftActionEmailOptionGps", true));
		emailOptions.add(prefs.getBoolean("autoTheftActionEmailOptionStats", true));
		// Only restore the screen lock enable setting while the app
		// has device admin rights.
		if (prefs.getBoolean("autoTheftActionScreenLockEnabled", false)) {
			// Without admin rights the switch stays at its unchecked default. The next
			// saveSettings then overwrites the stored true with false.
			if (DeviceAdmin.isAdminActive(context)) {
				// A work around to avoid the screenLockListener (which displays an admin message
				// if the feature is enabled but not admin rights) from executing on load.
				screenLockSwitch.setOnCheckedChangeListener(null);
				screenLockSwitch.setChecked(true);
				screenLockSwitch.setOnCheckedChangeListener(createScreenLockListener());
			}
		}
		// Null when never set; the password dialog then starts empty.
		screenLockPassword = prefs.getString("autoTheftActionScreenLockPassword", null);
		ringSwitch.setChecked(prefs.getBoolean("autoTheftActionRingEnabled", false));
		notificationSwitch.setChecked(prefs.getBoolean("autoTheftActionNotificationEnabled", false));
		notificationTitle = prefs.getString("autoTheftActionNotificationTitle",
		                                    getString(R.string.atd_action_notifi_def_title));
		notificationMessage = prefs.getString("autoTheftActionNotificationMessage",
		                                      getString(R.string.atd_action_notifi_def_message));
	}


	/**
	 * Copies every field and switch state into preferences. Missing entries in emailOptions save
	 * as false: with a list of size 2 the front and back flags are kept and GPS and stats are
	 * written as false; a null list writes all four as false.
	 */
	private
	void saveSettings() {
		logDebug("--saveSettings()--");

		boolean emailOptionCamFront = false;
		boolean emailOptionCamBack = false;
		boolean emailOptionGps = false;
		boolean emailOptionDeviceStatus = false;
		if (emailOptions != null) {
			try {
				emailOptionCamFront = emailOptions.get(0);
			} catch (IndexOutOfBoundsException e) {
				// Empty
			}
			try {
				emailOptionCamBack = emailOptions.get(1);
			} catch (IndexOutOfBoundsException e) {
				// Empty
			}
			try {
				emailOptionGps = emailOptions.get(2);
			} catch (IndexOutOfBoundsException e) {
				// Empty
			}
			try {
				emailOptionDeviceStatus = emailOptions.get(3);
			} catch (IndexOutOfBoundsException e) {
				// Empty
			}
		}

		// apply() commits in memory at once and writes to disk in the background, so onPause does
		// not block on storage.
		SharedPreferences prefs = AppUtils.getPrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("autoTheftActionEmailEnabled", emailSwitch.isChecked());
		prefsEditor.putString("autoTheftActionEmailAddress", emailAddress);
		prefsEditor.putBoolean("autoTheftActionEmailOptionCamFront", emailOptionCamFront);
		prefsEditor.putBoolean("autoTheftActionEmailOptionCamBack", emailOptionCamBack);
		prefsEditor.putBoolean("autoTheftActionEmailOptionGps", emailOptionGps);
		prefsEditor.putBoolean("autoTheftActionEmailOptionStats", emailOptionDeviceStatus);
		// Reads the switch, which loadSettings checks only while admin rights are active.
		prefsEditor.putBoolean("autoTheftActionScreenLockEnabled", screenLockSwitch.isChecked());
		prefsEditor.putString("autoTheftActionScreenLockPassword", screenLockPassword);
		prefsEditor.putBoolean("autoTheftActionRingEnabled", ringSwitch.isChecked());
		prefsEditor.putBoolean("autoTheftActionNotificationEnabled", notificationSwitch.isChecked());
		prefsEditor.putString("autoTheftActionNotificationTitle", notificationTitle);
		prefsEditor.putString("autoTheftActionNotificationMessage", notificationMessage);
		prefsEditor.apply();
	}

	/**
	 * Returns a new listener each time so loadSettings can detach it while restoring state and
	 * then attach a fresh one.
	 */
	private
	CompoundButton.OnCheckedChangeListener createScreenLockListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public
			void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Runs first so the password row tracks the switch even when the admin dialog
				// follows.
				updateViewStates();
				// If enabled, the app needs device admin rights.
				if (isChecked && !DeviceAdmin.isAdminActive(context)) {
					// Posted 200 ms later on the main thread and skipped if the screen has saved
					// its state meanwhile, like the row dialogs.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public
						void run() {
							if (!getSupportFragmentManager().isStateSaved()) {
								NeedAdminDialog dialog = new NeedAdminDialog();
								dialog.show(getSupportFragmentManager(), "WMD-Need-Admin");
							}
						}
					}, 200);
				}
			}
		};
	}

	/**
	 * Sets each dependent row's enabled flag and text colour from its switch. Email gates two rows
	 * with title and summary each, screen lock gates the password row, and notification gates two
	 * rows whose title text alone is recoloured.
	 */
	private
	void updateViewStates() {
		emailAddressView.setEnabled(emailSwitch.isChecked());
		emailOptionsView.setEnabled(emailSwitch.isChecked());
		if (emailSwitch.isChecked()) {
			emailAddressTitleView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
			emailAddressSummaryView.setTextColor(getResources().getColor(R.color.menu_option_summary_text));
			emailOptionsTitleView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
			emailOptionsSummaryView.setTextColor(getResources().getColor(R.color.menu_option_summary_text));
		} else {
			emailAddressTitleView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			emailAddressSummaryView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			emailOptionsTitleView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			emailOptionsSummaryView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
		}

		screenLockPasswordView.setEnabled(screenLockSwitch.isChecked());
		if (screenLockSwitch.isChecked()) {
			screenLockPasswordTitleView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
			screenLockPasswordSummaryView.setTextColor(getResources().getColor(R.color.menu_option_summary_text));
		} else {
			screenLockPasswordTitleView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			screenLockPasswordSummaryView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
		}

		notificationTitleView.setEnabled(notificationSwitch.isChecked());
		notificationMessageView.setEnabled(notificationSwitch.isChecked());
		if (notificationSwitch.isChecked()) {
			notificationTitleTitleView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
			notificationMessageTitleView.setTextColor(getResources().getColor(R.color.menu_option_title_text));
		} else {
			notificationTitleTitleView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
			notificationMessageTitleView.setTextColor(getResources().getColor(R.color.menu_option_disabled_text));
		}
	}

	private
	void updateEmailAddressText(String address) {
		if (address == null) {
			address = emailAddress;
		} else {
			emailAddress = address;
		}

		if (address == null || address.isEmpty()) {
			address = getString(R.string.none).toLowerCase(Locale.getDefault());
		} else if (address.equals(KEY_EMAIL_ADDRESS_COMMANDER)) {
			String commanderAccount = CommanderUtil.getEmail(context);
			if (commanderAccount == null) {
				commanderAccount = getString(R.string.none).toLowerCase(Locale.getDefault());
			}
			address = "Commander " + getString(R.string.email) + " (" + commanderAccount + ")";
		}
		emailAddressSummaryView.setText(address);
	}

	/**
	 * Joins the labels of checked options with ", ". For flags true, false, true, false it shows
	 * labels 0 and 2, such as "A, C"; with nothing checked it shows "none". emailOptions must be
	 * non-null, as onCreate ensures, and the string array must have at least as many entries.
	 */
	private
	void updateEmailOptionsSummary() {
		String[] emailOptionStrings = getResources().getStringArray(R.array.atd_email_options);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < emailOptions.size(); i++) {
			if (emailOptions.get(i)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(emailOptionStrings[i]);
			}
		}

		if (sb.length() == 0) {
			sb.append(getString(R.string.none));
		}

		emailOptionsSummaryView.setText(sb.toString());
	}

	/**
	 * Failures are logged at INFO and swallowed, so the screen keeps working without
	 * verified-address updates.
	 */
	private
	void registerEmailReceiver() {
		try {
			LocalBroadcastManager.getInstance(context).registerReceiver(emailVerifyReceiver,
			                         new IntentFilter("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT"));
		} catch (Exception e) {
			logException(Log.INFO, "Unable to reg broadcast", e);
		}
	}

	/**
	 * Unregistering a receiver that never registered throws, so errors are logged and ignored
	 * rather than crashing onPause.
	 */
	private
	void unregisterEmailReceiver() {
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(emailVerifyReceiver);
		} catch (Exception e) {
			logException(Log.INFO, "Unable to un-reg broadcast", e);
		}
	}

	/**
	 * Nothing returns to this call; the screen's address changes from a broadcast only through
	 * emailVerifyReceiver.
	 */
	private
	void showVerifyEmailDialog() {
		AppUtils.AddEmailDialog dialog = AppUtils.AddEmailDialog.newInstance(context, null);
		dialog.show(getSupportFragmentManager(), "AutoTheftDetectionActionsMenu");
	}

	/**
	 * Accepts an address only when the broadcast carries status code 1 and a non-empty email; any
	 * other result leaves the stored address unchanged.
	 */
	private BroadcastReceiver emailVerifyReceiver = new BroadcastReceiver() {
		@Override
		public
		void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				logDebug("onReceive: " + intent.getAction());
				if (intent.getAction().equals("com.telmevio.dialog.VerifyEmailDialog.BROADCAST_EVENT") && (extras != null)) {
					// Verify the result code.
					int statusCode = extras.getInt("com.telmevio.dialog.VerifyEmailDialog.STATUS_CODE");
					String emailAddress = extras.getString("com.telmevio.dialog.VerifyEmailDialog.EMAIL");
					if ((statusCode == 1) && (emailAddress != null) && (!emailAddress
							.isEmpty())) {
						AutoTheftDetectionActionsMenu.this.emailAddress = emailAddress;
						// Refreshes the summary text; the value reaches preferences on the next
						// onPause.
						updateEmailAddressText(emailAddress);
					}
				}
			}
		}
	};

	/**
	 * Lists the choices in order: the "Commander" entry when CommanderUtil returns an account,
	 * then the addresses from AppUtils.getEmailAddresses, then the add/verify entry. Choosing an
	 * address stores it in the activity; choosing the last entry opens the add dialog instead.
	 */
	public static
	class EmailRecipientDialog extends DialogFragment {
		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			// Build the list of recipients.
			List<String> recipients = new ArrayList<String>();
			String commanderAcctName = CommanderUtil.getEmail(getContext());
			if (commanderAcctName != null) {
				String emailOption = "Commander "
						+ getString(R.string.email) + " (" + commanderAcctName + ")";
				recipients.add(emailOption);
			}

			String[] emailAddresses = AppUtils.getEmailAddresses(getContext());
			if (emailAddresses != null) {
				Collections.addAll(recipients, emailAddresses);
			}

			// Present this last as it's not a "real" email address.
			recipients.add(getString(R.string.verify_email_add_email));

			// Copied into a final array so the click listener can index it by position.
			final CharSequence[] items = new CharSequence[recipients.size()];
			for (int i = 0; i < recipients.size(); i++)
				items[i] = recipients.get(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.send_to);
			builder.setItems(items,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int which) {
					                // The add entry is always last because it is appended after
					                // all others. With an account and two addresses, items has 4
					                // entries and which == 3 opens the add dialog.
					                if (which == (items.length - 1)) {
						                // Display a add/verify email dialog.
						                ((AutoTheftDetectionActionsMenu) getActivity()).showVerifyEmailDialog();
					                } else {
						                String selection = items[which].toString();
						                // Map the "Commander Email" option to its stored key.
						                if (selection.contains("Commander")) {
							                // Matching is by substring, so any entry whose text
							                // contains "Commander" is saved as the sentinel.
							                selection = KEY_EMAIL_ADDRESS_COMMANDER;
						                }

						                ((AutoTheftDetectionActionsMenu) getActivity()).updateEmailAddressText(selection);
						                dismiss();
					                }
				                }
			                });
			return builder.create();
		}

	}


	/**
	 * Edits a copy of the activity's four flags; OK writes the copy back into the activity's list
	 * and refreshes the summary, while Cancel drops the copy and leaves the activity unchanged.
	 */
	public static
	class EmailOptionsDialog extends DialogFragment {

		// Local copy of the state of the checkboxes.
		boolean[] emailOptions;

		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			List<Boolean> opts = ((AutoTheftDetectionActionsMenu) getActivity()).getEmailOptions();
			// The array length follows the list, and the multi-choice items come from
			// atd_email_options, so the two must line up by index.
			emailOptions = new boolean[opts.size()];
			for (int i = 0; i < opts.size(); i++) {
				emailOptions[i] = opts.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.auto_theft_actions_menu_email_options_title);
			builder.setMultiChoiceItems(R.array.atd_email_options, emailOptions,
			                    new DialogInterface.OnMultiChoiceClickListener() {
				                    @Override
				                    public
				                    void onClick(DialogInterface dialog, int which, boolean isChecked) {
					                    emailOptions[which] = isChecked;
				                    }
			                    });
			builder.setPositiveButton(R.string.ok,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int which) {
					                // The list is the activity's live list, so set() changes it in
					                // place; the summary, though, is refreshed elsewhere only in
					                // onResume.
					                List<Boolean> emailOpts = ((AutoTheftDetectionActionsMenu) getActivity()).getEmailOptions();
					                for (int i = 0; i < emailOpts.size(); i++) {
						                emailOpts.set(i, emailOptions[i]);
					                }
					                ((AutoTheftDetectionActionsMenu) getActivity()).setEmailOptions(emailOpts);
					                // Refresh the summary.
					                ((AutoTheftDetectionActionsMenu) getActivity()).updateEmailOptionsSummary();
				                }
			                });
			builder.setNegativeButton(R.string.cancel,
			                    new DialogInterface.OnClickListener() {
				                    @Override
				                    public
				                    void onClick(DialogInterface dialog, int which) {
					                    // User cancelled the dialog.
				                    }
			                    });
			return builder.create();
		}
	}


	/**
	 * Asks whether to grant device admin rights. Yes starts the system request; No unchecks the
	 * screen lock switch, which fires its listener with isChecked false.
	 */
	public static
	class NeedAdminDialog extends DialogFragment {

		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.auto_theft_conditions_menu_need_admin_dialog_text);
			builder.setPositiveButton(R.string.yes,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int id) {
					                // Names the receiver class the system shows and activates as
					                // this app's device admin component.
					                ComponentName deviceAdmin =
							                new ComponentName(getContext(), DeviceAdmin.DeviceAdminWMDReceiver.class);
					                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
					                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					                                getContext().getString(R.string.admin_app_summary));
					                // Started from the activity, not the fragment, so the result
					                // arrives in the activity's onActivityResult under case 1.
					                getActivity().startActivityForResult(intent, 1);
				                }
			                });
			builder.setNegativeButton(R.string.no,
			                    new DialogInterface.OnClickListener() {
				                    @Override
				                    public
				                    void onClick(DialogInterface dialog, int id) {
					                    AutoTheftDetectionActionsMenu activity
							                    = (AutoTheftDetectionActionsMenu) getActivity();
					                    // The nested class can reach the private switch field of
					                    // the enclosing activity directly.
					                    activity.screenLockSwitch.setChecked(false);
				                    }
			                    });
			return builder.create();
		}

	}


	/**
	 * Edits the screen lock password; invalid input shows a toast and keeps the dialog open.
	 */
	public static
	class ScreenLockPasswordDialog extends DialogFragment {
		EditText passwordInput;

		/**
		 * Example: "abc" has length 3 and only shows the length toast; "abcd" passes the length
		 * test and then must pass DeviceAdmin.isPrintableAscii. Only a valid password reaches the
		 * activity and closes the dialog; it is persisted on the next onPause.
		 */
		private
		void submitPassword() {
			String password = passwordInput.getText().toString();
			// Enforce password requirements:
			// - Length must be 4-16
			// - Must pass the DeviceAdmin character check.
			if (password.length() < 4 || password.length() > 16) {
				Toast.makeText(getContext(), R.string.auto_theft_actions_menu_screen_lock_password_length,
				               Toast.LENGTH_SHORT).show();
			} else if (!DeviceAdmin.isPrintableAscii(password)) {
				Toast.makeText(getContext(), R.string.auto_theft_actions_menu_screen_lock_password_invalid,
				               Toast.LENGTH_SHORT).show();
			} else {
				((AutoTheftDetectionActionsMenu) getActivity()).setScreenLockPassword(password);
				dismiss();
			}
		}

		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			passwordInput = new EditText(getContext());
			params.topMargin = 30;
			params.leftMargin = 64;
			params.rightMargin = 64;
			passwordInput.setLayoutParams(params);
			passwordInput.setTextColor(getResources().getColor(R.color.edittext_color));
			// Null when no password is stored, which leaves the field empty.
			passwordInput.setText(((AutoTheftDetectionActionsMenu) getActivity()).getScreenLockPassword());
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
			// Set max length for the password.
			InputFilter[] filterArray = new InputFilter[1];
			// Stops typing past 16 characters, the upper bound submitPassword enforces.
			filterArray[0] = new InputFilter.LengthFilter(16);
			passwordInput.setFilters(filterArray);
			layout.addView(passwordInput);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.auto_theft_actions_menu_screen_lock_password_title);
			builder.setView(layout);
			// This listener would let AlertDialog dismiss on any press; onResume replaces it on
			// the button itself.
			builder.setPositiveButton(R.string.ok,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int which) {
					                submitPassword();
				                }
			                });
			builder.setNegativeButton(R.string.cancel,
			                    new DialogInterface.OnClickListener() {
				                    @Override
				                    public
				                    void onClick(DialogInterface dialog, int which) {
					                    // User cancelled the dialog.
				                    }
			                    });
			return builder.create();
		}

		@Override
		public
		void onResume() {
			super.onResume();
			// Override the clicklistener for the dialog so the dialog does not
			// automatically
			// close when invalid input is provided.
			final AlertDialog d = (AlertDialog) getDialog();
			// getButton returns null until the dialog has been shown, which is done by the time
			// the fragment resumes, so this must stay in onResume rather than onCreateDialog.
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public
				void onClick(View v) {
					submitPassword();
				}
			});
		}
	}


	/**
	 * Edits the notification title; Save stores the text unchecked, empty text included, and
	 * Cancel just closes.
	 */
	public static
	class NotificationTitleDialog extends DialogFragment {
		EditText titleInput;

		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			titleInput = new EditText(getContext());
			params.topMargin = 30;
			params.leftMargin = 64;
			params.rightMargin = 64;
			titleInput.setLayoutParams(params);
			titleInput.setTextColor(getResources().getColor(R.color.edittext_color));
			titleInput.setText(((AutoTheftDetectionActionsMenu) getActivity()).getNotificationTitle());
			titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// Limit the amount of text in a title.
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the title at 64 characters while typing.
			filterArray[0] = new InputFilter.LengthFilter(64);
			titleInput.setFilters(filterArray);
			layout.addView(titleInput);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.auto_theft_actions_menu_notification_title_title);
			builder.setView(layout);
			builder.setPositiveButton(R.string.save,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int which) {
					                AutoTheftDetectionActionsMenu activity =
							                (AutoTheftDetectionActionsMenu) getActivity();
					                // Only the in-memory field changes here; saveSettings persists
					                // it on the next onPause.
					                activity.setNotificationTitle(titleInput.getText().toString());
				                }
			                });
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}


	/**
	 * Edits the notification message in a multi-line field that shows up to 7 lines and scrolls
	 * beyond that.
	 */
	public static
	class NotificationMessageDialog extends DialogFragment {
		EditText messageInput;

		@Override
		public
		Dialog onCreateDialog(Bundle savedInstanceState) {
			LinearLayout layout = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			messageInput = new EditText(getContext());
			params.topMargin = 30;
			params.leftMargin = 64;
			params.rightMargin = 64;
			messageInput.setLayoutParams(params);
			messageInput.setTextColor(getResources().getColor(R.color.edittext_color));
			messageInput.setText(((AutoTheftDetectionActionsMenu) getActivity()).getNotificationMessage());
			messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			messageInput.setScrollContainer(true);
			messageInput.setHorizontallyScrolling(false);
			messageInput.setVerticalScrollBarEnabled(true);
			messageInput.setMinLines(1);
			messageInput.setMaxLines(7);
			// Limit the amount of text in a message.
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the message at 1024 characters while typing.
			filterArray[0] = new InputFilter.LengthFilter(1024);
			messageInput.setFilters(filterArray);
			layout.addView(messageInput);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.auto_theft_actions_menu_notification_message_title);
			builder.setView(layout);
			builder.setPositiveButton(R.string.save,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public
				                void onClick(DialogInterface dialog, int which) {
					                AutoTheftDetectionActionsMenu activity =
							                (AutoTheftDetectionActionsMenu) getActivity();
					                // Stores the text as typed, empty included, for saving on the
					                // next onPause.
					                activity.setNotificationMessage(messageInput.getText().toString());
				                }
			                });
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}


	/**
	 * Returns the live list, not a copy; EmailOptionsDialog writes into it directly.
	 */
	private
	List<Boolean> getEmailOptions() {
		return emailOptions;
	}


	/**
	 * Replaces the list reference; updateEmailOptionsSummary and saveSettings read it afterwards.
	 */
	private
	void setEmailOptions(List<Boolean> emailOptions) {
		this.emailOptions = emailOptions;
	}


	private
	String getScreenLockPassword() {
		return screenLockPassword;
	}


	/**
	 * Called only after submitPassword has checked length and characters.
	 */
	private
	void setScreenLockPassword(String screenLockPassword) {
		this.screenLockPassword = screenLockPassword;
	}


	private
	String getNotificationTitle() {
		return notificationTitle;
	}


	/**
	 * Changes the field only; nothing is written to preferences until onPause.
	 */
	private
	void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}


	private
	String getNotificationMessage() {
		return notificationMessage;
	}


	/**
	 * Changes the field only; nothing is written to preferences until onPause.
	 */
	private
	void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}


	/**
	 * Logs without an exception by passing null through logException.
	 */
	private void logMessage(int priority, String msg) {
		logException(priority, msg, null);
	}

	/**
	 * Reads "enable_debug" once on first use, defaulting to FlagConstants.flagResolved; later
	 * changes to that preference are not seen by this instance. Each message goes to
	 * DebugLog.logAndPersist under this class's tag.
	 */
	private void logException(int priority, String msg, Exception exp) {
		if (!debugFlagLoaded) {
			SharedPreferences settings = AppUtils.getPrefs(this);
			debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugFlagLoaded = true;
		}
		DebugLog.logAndPersist(this, priority, "AutoTheftDetectionActionsMenu", msg, exp, debugEnabled);
	}

	/**
	 * Sends each message at a fixed priority of 1 through logMessage.
	 */
	private
	void logDebug(String msg) {
		logMessage(1, msg);
	}

}
