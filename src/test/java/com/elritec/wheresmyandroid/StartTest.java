/*
 * Checks where `Start.launch` lands for a fresh install and for one with setup done. It also
 * checks that creating the application passes the stored location-sharing consent to `ElnezoSDK`.
 */
package com.elritec.wheresmyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.elnezo.cuebiqsdk.ElnezoSDK;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.setupmenus.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshInstallStartsOnWelcome() throws Exception {
        // A fresh Robolectric application has no stored preferences, so `setup_shown` is absent
        // and the launch chain ends on `Welcome`.
        assertEquals(Welcome.class, Start.launch(RuntimeEnvironment.getApplication()).getClass());
    }

    @Test
    public void onceSetupIsDoneItStartsOnTheMainMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This sets the same flag that `Start` sets for `-Dstart.setupDone=true`.
        AppUtils.getPrefs(app).edit().putBoolean("setup_shown", true).commit();
        assertEquals(MainMenu.class, Start.launch(app).getClass());
    }

    @Test
    public void theApplicationReportsTheStoredConsentOnStart() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.getPrefs(app).edit().putBoolean("locationSharingAccepted", false)
                .putString("locationSharingElnezoMethod", "SETTINGS").putString("locationSharingElnezoText", "shown").commit();
        // Robolectric created the application before these preferences were written, so `onCreate`
        // is called again to make it read them.
        app.onCreate();
        assertFalse(ElnezoSDK.getLastConsent().getGranted());
        assertEquals(ElnezoSDK.RegulationConsentFlow.SETTINGS, ElnezoSDK.getLastConsent().getFlow());
        assertEquals("shown", ElnezoSDK.getLastConsent().getText());
    }
}
