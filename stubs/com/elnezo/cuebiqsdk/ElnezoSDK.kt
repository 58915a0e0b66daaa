// Stand-in for the bundled location-data SDK's entry point (an ad service): it keeps the last
// consent the app reported and the device state its request flags read. Nothing is sent anywhere.
package com.elnezo.cuebiqsdk

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager

object ElnezoSDK {

    enum class RegulationConsentFlow { EXPANSION_NOTICE, CONSENT_NOTICE, SETTINGS }

    data class Consent(val granted: Boolean, val flow: RegulationConsentFlow, val text: String?)

    @JvmStatic
    var lastConsent: Consent? = null
        private set

    internal var appContext: Context? = null

    @JvmStatic
    fun userUpdatedConsentGranting(context: Context, granted: Boolean, flow: RegulationConsentFlow, consentText: String?) {
        appContext = context.applicationContext
        lastConsent = Consent(granted, flow, consentText)
    }
}

enum class LocationServiceStatus { ON, OFF }

class Contextual {
    fun locationServiceStatus(): LocationServiceStatus {
        val locationManager = ElnezoSDK.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return if (locationManager != null && locationManager.isLocationEnabled) LocationServiceStatus.ON else LocationServiceStatus.OFF
    }

    fun isWifiEnabled(): Boolean =
        (ElnezoSDK.appContext?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.isWifiEnabled ?: false
}

val currentContextual = Contextual()
