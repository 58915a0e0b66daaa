// Stand-in for the bundled SDK's advertising-id model (an ad service).
package com.elnezo.cuebiqsdk.models.consent

sealed class GAID {
    enum class Status { NOT_OPTED_OUT, OPTED_OUT }

    data class Available(val id: String, val status: Status) : GAID()
    object Unavailable : GAID()
}
