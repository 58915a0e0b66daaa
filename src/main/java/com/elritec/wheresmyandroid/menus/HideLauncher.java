package com.elritec.wheresmyandroid.menus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.Main;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.calc.Calculator;

/**
 * Hides or shows the app's launcher icon. While it is hidden the launcher shows the Calculator
 * instead, which opens the app when the saved passcode is typed and "=" is pressed.
 */
public class HideLauncher extends BaseMenu {

    private SwitchCompat hideSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_hide_launcher);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.hide_launcher_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hideSwitch = (SwitchCompat) findViewById(R.id.hide_launcher_switch);
        hideSwitch.setChecked(AppUtils.getPreferences(this).getBoolean("hide_launcher_enabled", false));
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without a passcode the calculator could never open the app again.
                if (isChecked && AppUtils.getPreferences(HideLauncher.this).getString("saved_passcode", null) == null) {
                    Toast.makeText(HideLauncher.this, R.string.hide_launcher_passcode_needed, Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                    return;
                }
                AppUtils.getPreferences(HideLauncher.this).edit().putBoolean("hide_launcher_enabled", isChecked).apply();
                applyLauncherIconState(HideLauncher.this, isChecked);
            }
        });
        findViewById(R.id.hide_launcher_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSwitch.toggle();
            }
        });
    }

    /**
     * Swaps the launcher entry: Main while shown, the Calculator while hidden.
     */
    public static void applyLauncherIconState(Context context, boolean hidden) {
        WheresMyAndroidUtils.setComponentEnabledForClass(context, Main.class, !hidden);
        WheresMyAndroidUtils.setComponentEnabledForClass(context, Calculator.class, hidden);
    }
}
