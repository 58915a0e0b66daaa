// Stand-in for the bundled SDK's missing REST helpers (an ad service): media types, the HTTP
// method of a request and the header extension that RequestConfiguration calls.
package com.elnezo.cuebiqsdk.api

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URL

enum class StandardMediaType(private val type: String) {
    JSON("application/json; charset=utf-8"),
    TEXT("text/plain; charset=utf-8");

    operator fun invoke(): MediaType = type.toMediaType()
}

sealed class HttpAction {
    object Get : HttpAction()
    data class Post(val body: String, val mediaType: StandardMediaType = StandardMediaType.JSON) : HttpAction()

    fun getRequestBuilder(url: URL): QTry<Request.Builder, ElnezoError> = QTry.catching {
        val builder = Request.Builder().url(url)
        when (this) {
            is Get -> builder.get()
            is Post -> builder.post(body.toRequestBody(mediaType()))
        }
    }
}

fun Request.Builder.headers(headers: Set<HttpHeader>): Request.Builder =
    apply { headers.forEach { header(it.name, it.value) } }
