/*
 * Parses the JSON media type once and hands the same instance to every request body.
 */
package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** Media types of the server's requests. */
object MimeTypes {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun json(): MediaType = JSON
}
