/*
 * Models the outgoing HTTP headers as a closed set. Each subclass fixes its header name through
 * the constructor and carries the single field that becomes the header's value.
 */
package com.elnezo.cuebiqsdk.api

sealed class HttpHeader(val name: String) {

    data class ContentType(val mediaType: StandardMediaType) : HttpHeader("content-type")
    data class Accept(val mediaType: StandardMediaType) : HttpHeader("accept")
    data class ElnezoAuth(val appKey: String) : HttpHeader("x-beintoo-auth")
    data class PackageName(val packageName: String) : HttpHeader("x-elnezo-package")
    data class IfNoneMatch(val etag: String) : HttpHeader("If-None-Match")
    data class IpHeader(val ip: String) : HttpHeader("x-forwarded-for")

    /**
     * Adding a subclass needs a branch here, because this when must be exhaustive over the sealed
     * class to compile.
     */
    val value: String
        get() = when (this) {
            is ContentType -> mediaType().toString()
            is Accept -> mediaType().toString()
            is PackageName -> packageName
            is ElnezoAuth -> appKey
            is IfNoneMatch -> etag
            is IpHeader -> ip
        }
}
