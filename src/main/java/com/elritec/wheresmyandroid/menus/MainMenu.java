package com.elritec.wheresmyandroid.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.commander.CommanderMainMenu;

/**
 * The app's main screen: one entry for each settings screen. On a fresh start it asks for the
 * app passcode when one is enabled, and it shows the popup that a server message notification
 * opens it with (action com.telmevio.main.ACTION_POPUP).
 */
public class MainMenu extends BaseMenu
{
	// AdvancedMenu returns RESULT_OK when a code changed the version
	private static final int REQUEST_ADVANCED = 1;
	private static final int REQUEST_LOGIN = 2;

	// Entry rows and the screens they open, in the same order
	private static final int[] ENTRY_VIEWS = {R.id.main_menu_lock_view, R.id.main_menu_sim_view,
			R.id.main_menu_passcode_view, R.id.main_menu_call_view, R.id.main_menu_activity_log_view,
			R.id.main_menu_passive_view, R.id.main_menu_auto_theft_view, R.id.main_menu_motion_alert_view,
			R.id.main_menu_geofence_view, R.id.main_menu_commander_view};
	private static final Class<?>[] ENTRY_SCREENS = {LockMenu.class, SimMenu.class, Passcode.class,
			CallMenu.class, ActivityLog.class, PassiveLocationMenu.class, AutoTheftDetectionMenu.class,
			MotionAlertMenu.class, GeofenceMenu.class, CommanderMainMenu.class};

	// A paid version shows no ad, so the space kept for one goes
	private void applyVersion()
	{
		if (BillingUtil.isUpgraded(this))
		{
			ScrollView scrollView = (ScrollView) findViewById(R.id.content_scrollview);
			scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
		}
	}

	private void setupViews()
	{
		setContentView(R.layout.menu_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.app_name);
		setSupportActionBar(toolbar);

		applyVersion();

		for (int i = 0; i < ENTRY_VIEWS.length; i++)
		{
			final Class<?> screen = ENTRY_SCREENS[i];
			findViewById(ENTRY_VIEWS[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(MainMenu.this, screen));
				}
			});
		}
		findViewById(R.id.main_menu_advanced_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(new Intent(MainMenu.this, AdvancedMenu.class), REQUEST_ADVANCED);
			}
		});
	}

	/**
	 * The login gate; it passes at once when no passcode is saved, and leaving it closes the app.
	 */
	private void askPasscode()
	{
		if (AppUtils.getPrefs(this).getBoolean("enable_passcode", FlagConstants.FLAG_DEFAULT_ENABLE_PASSCODE))
		{
			Intent login = new Intent(this, PasscodeEditMenu.class);
			login.putExtra("TYPE", 2);
			startActivityForResult(login, REQUEST_LOGIN);
		}
	}

	/**
	 * Shows the server message that MessagePoller's notification carries, with a more-info
	 * button when it has a url.
	 */
	private void showPopup(Intent intent)
	{
		if (!"com.telmevio.main.ACTION_POPUP".equals(intent.getAction()))
		{
			return;
		}
		Bundle args = new Bundle();
		args.putString("title", intent.getStringExtra("com.telmevio.main.POPUP_TITLE"));
		args.putString("message", intent.getStringExtra("com.telmevio.main.BUNDLE_POPUP_CONTENT"));
		args.putString("infoUrl", intent.getStringExtra("com.telmevio.main.BUNDLE_POPUP_URL"));
		DialogFragment popup = new MessageDialog();
		popup.setArguments(args);
		popup.show(getSupportFragmentManager(), "WMD-Popup");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupViews();
		// A recreated screen was already unlocked and has shown its popup
		if (savedInstanceState == null)
		{
			askPasscode();
			showPopup(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		showPopup(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN && resultCode != RESULT_OK)
		{
			finish();
		}
		else if (requestCode == REQUEST_ADVANCED && resultCode == RESULT_OK)
		{
			applyVersion();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.feature_menus, menu);
		return true;
	}
}
