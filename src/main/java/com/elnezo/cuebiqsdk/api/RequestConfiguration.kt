/*
 * Combines an HTTP action, a header set and a URL into an OkHttp Request, returning failures
 * inside QTry rather than throwing them.
 */
package com.elnezo.cuebiqsdk.api

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import okhttp3.Request
import java.net.URL

internal data class RequestConfiguration(
    private val action: HttpAction,
    private val headers: Set<HttpHeader>,
    private val url: URL
) {

    fun buildRequest(): QTry<Request, ElnezoError> {
        // Headers are added only if getRequestBuilder succeeded, and QTry.catching captures any
        // exception thrown while building.
        return action.getRequestBuilder(url).flatMap { builder ->
            QTry.catching {
                builder.headers(headers).build()
            }
        }
    }
}
