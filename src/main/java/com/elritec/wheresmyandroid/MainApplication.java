/*
 * Sets up the app process: installs multidex support, registers the shutdown receiver, logs when
 * setup is still pending, and reports the stored location-sharing consent to the bundled SDK
 * together with the consent-flow type and notice text. It also supplies the default WorkManager
 * configuration.
 */
package com.elritec.wheresmyandroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.elritec.wheresmyandroid.receivers.ShutdownReceiver;
import com.elritec.wheresmyandroid.sideload.R;
import com.elnezo.cuebiqsdk.ElnezoSDK;

public class MainApplication extends Application implements Configuration.Provider {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load before any app code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android P the shutdown broadcast reaches only receivers registered at run time.
        registerReceiver(new ShutdownReceiver(), new IntentFilter(Intent.ACTION_SHUTDOWN));

        SharedPreferences sp = AppUtils.getPrefs(this);
        boolean isSetupShown = sp.getBoolean("setup_shown", false);
        if (!isSetupShown) {
            DebugLog.logDebugMessage(this, "MainApplication", "Setup not complete yet.");
        }

        // Consent defaults to true when it was never stored, and is reported on every process
        // start whether setup finished or not.
        boolean locationSharingAccepted = sp.getBoolean("locationSharingAccepted", true);
        String elnezoMethod = sp.getString("locationSharingElnezoMethod", "CONSENT_NOTICE");
        ElnezoSDK.RegulationConsentFlow consentFlow;
        // An unknown or missing method string falls back to CONSENT_NOTICE, the same as the stored
        // default.
        switch(elnezoMethod) {
            case "EXPANSION_NOTICE":
                consentFlow = ElnezoSDK.RegulationConsentFlow.EXPANSION_NOTICE;
                break;
            case "CONSENT_NOTICE":
                consentFlow = ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE;
                break;
            case "SETTINGS":
                consentFlow = ElnezoSDK.RegulationConsentFlow.SETTINGS;
                break;
            default:
                consentFlow = ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE;
                break;
        }
        // The notice text defaults to the app's location-sharing dialog message resource.
        String elnezoMessage = sp.getString("locationSharingElnezoText", getResources().getString(R.string.setup_page_permissions_location_sharing_dialog_message));

        // let elnezo SDK know user's preferences around location sharing
        ElnezoSDK.userUpdatedConsentGranting(
                this,
                locationSharingAccepted,
                consentFlow,
                elnezoMessage
        );
    }

    // WorkManager initialises itself on first use with this configuration (the bundled SDK's works).
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A builder with no settings yields WorkManager's default configuration.
        return new Configuration.Builder().build();
    }
}
