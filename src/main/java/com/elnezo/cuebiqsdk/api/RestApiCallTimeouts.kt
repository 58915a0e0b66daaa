/*
 * Connection, read and write timeouts in milliseconds for REST calls, with three presets.
 */
package com.elnezo.cuebiqsdk.api

data class RestApiCallTimeouts(
    val connectionInMillis: Long,
    val readInMillis: Long,
    val writeInMillis: Long
) {

    companion object {

        val standard = RestApiCallTimeouts(
            connectionInMillis = 8000,
            readInMillis = 3000,
            writeInMillis = 3000
        )

        /**
         * Shorter than standard on every timeout: 3 s to connect and 1.5 s to read or write.
         */
        val forEcho = RestApiCallTimeouts(
            connectionInMillis = 3000,
            readInMillis = 1500,
            writeInMillis = 1500
        )

        /**
         * Falls between the echo and standard presets on every timeout.
         */
        val forSettings = RestApiCallTimeouts(
            connectionInMillis = 5000,
            readInMillis = 2000,
            writeInMillis = 2000
        )
    }
}
