/*
 * Wraps an open byte source as an OkHttp response body, with the content type parsed from name and
 * expiry reported as content length.
 */
package app.purchase

import okhttp3.MediaType as ContentType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody
import okio.BufferedSource as ByteSource

class TokenRecord(private val name: String?, private val expiry: Long, private val source: ByteSource): ResponseBody() {
    override fun source(): ByteSource = source
    /**
     * A null or unparseable name gives no content type.
     */
    override fun contentType(): ContentType? =
        name?.let { it.toMediaTypeOrNull() }

    override fun contentLength(): Long = expiry

}
