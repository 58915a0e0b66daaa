package com.telmevio.commander;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.sideload.R;

/**
 * Account screen of a registered device: the account e-mail, this device's name and whether remote
 * access is allowed. Turning access off takes one tap; turning it on again asks for the password
 * through CommanderLogin with ACTION_COMMANDER_MANAGE, whose login allows access and comes back
 * here.
 */
public class CommanderManage extends BaseMenu {

	private Context context;

	private void showState() {
		String email = CommanderUtil.getSavedEmail(context);
		String deviceName = AppUtils.getPreferences(context).getString("com-device-name", "");
		((TextView) findViewById(R.id.commander_manage_email_textview)).setText(
				String.format(getString(R.string.commander_manage_email), email == null ? "" : email));
		((TextView) findViewById(R.id.commander_manage_device_textview)).setText(
				String.format(getString(R.string.commander_manage_device), deviceName));
		((TextView) findViewById(R.id.commander_manage_access_button)).setText(
				CommanderUtil.isAccessAllowed(context) ? R.string.commander_manage_deny_access : R.string.commander_manage_allow_access);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.commander_manage);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView toolbarTextView = findViewById(R.id.toolbar_title_textview);
		toolbarTextView.setText(R.string.commander_manage_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.commander_manage_access_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommanderUtil.isAccessAllowed(context)) {
					CommanderUtil.setAccessAllowed(context, false);
					showState();
				} else {
					// re-authenticate; the login allows access and opens this screen again
					Intent login = new Intent(context, CommanderLogin.class);
					login.setAction("com.telmevio.ACTION_COMMANDER_MANAGE");
					startActivity(login);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feature_menus, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		showState();
	}
}
