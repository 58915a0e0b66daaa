package com.elritec.wheresmyandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.setupmenus.Welcome;
import com.talvato.android.quinoa.lib.Sense360;

/**
 * Entry activity: opens Welcome until setup has been shown, then MainMenu. It finishes at once so
 * it stays out of the back stack.
 */
public class Main extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        e.c.a.a.h(this);

        SharedPreferences sp = AppUtils.getPrefs(this);
        // An unset preference counts as accepted. Opt-in happens only once setup has also been
        // shown.
        boolean locationSharingAccepted = sp.getBoolean("locationSharingAccepted", true);
        boolean isSetupShown = sp.getBoolean("setup_shown", false);

        // check if user accepted location-sharing and setup is complete
        if (locationSharingAccepted && isSetupShown) {
            // set user opt-in
            Sense360.userOptIn(getApplicationContext());
        }


        // Check if this is the first time the user opens the app
        Intent intent = null;
        if (!isSetupShown) {
            intent = new Intent(Main.this, Welcome.class);
        }
        else {
	    	intent = new Intent(Main.this, MainMenu.class);
        }
        
		startActivity(intent);

        finish();
    }
}
