package com.elnezo.cuebiqsdk.api

import com.elnezo.cuebiqsdk.LocationServiceStatus
import com.elnezo.cuebiqsdk.currentContextual
import com.elnezo.cuebiqsdk.kotlinfeat.extension.toInt
import com.elnezo.cuebiqsdk.models.consent.GAID

/**
 * With the defaults, not opted out, location on and wifi on, flags gives "f" to "10110".
 * Reordering properties changes the string.
 */
internal data class QueryParamFlags(
    val isAfterCoverage: Boolean = true,
    val isGAIDOptOut: Boolean,
    val isLocationOn: Boolean,
    val isWifiEnabled: Boolean,
    val isWifiAlwaysScanning: Boolean = false
) {

    /**
     * Returns this as a pair with the name "f" and then a string made of "0" and "1" abiding the order set by properties in this class.
     */
    val flags
        get() = "f" to (
            isAfterCoverage.toInt().toString() +
                isGAIDOptOut.toInt().toString() +
                isLocationOn.toInt().toString() +
                isWifiEnabled.toInt().toString() +
                isWifiAlwaysScanning.toInt().toString()
            )

    companion object {

        // This relies on the defaults: isAfterCoverage stays true and isWifiAlwaysScanning stays
        // false.
        fun forCoverage(gaid: GAID.Available) = QueryParamFlags(
            isGAIDOptOut = when (gaid.status) {
                GAID.Status.NOT_OPTED_OUT -> false
                GAID.Status.OPTED_OUT -> true
            },
            isLocationOn = currentContextual.locationServiceStatus() == LocationServiceStatus.ON,
            isWifiEnabled = currentContextual.isWifiEnabled()
        )
    }
}
