/*
 * Outcome of an API call: success, or failure with an optional message.
 */
package com.elnezo.cuebiqsdk.api

sealed class ResponseStatus {

    object Successful : ResponseStatus()
    data class Failed(
        val message: String?
    ) : ResponseStatus()
}
