/*
 * Builds a login request from the purchase and licensing client, posts it as JSON, and turns the
 * reply into a JWT string or a PVException. The HTTP status picks the path: 200 decodes a
 * LoginResponse, 401 returns null, and any other status throws. A decoded response must carry no
 * error and a non-null token. The token is then parsed as a JWT, passed to verifyClaims, and
 * checked for expiry before it is returned.
 */
package app.purchase

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.MimeTypes
import dralalio.launcher.util.PVException
import com.auth0.android.jwt.JWT
import kotlinx.serialization.json.Json as JsonFormat
import okhttp3.OkHttpClient as HttpClient
import okhttp3.Request as HttpRequest
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import kotlinx.serialization.SerializationException

object JwtRequester {

    @Throws(PVException::class)
    fun requestValidJwt(
        json: JsonFormat,
        client: HttpClient,
        purchase: PurchaseInfo,
        signature: String,
        licenseClient: Licensing.Client
    ): String? {
        val logMessage = "requestValidJwt for purchase: ${purchase.orderId()}"

        val body = json.encodeToString(
            LoginRequest.serializer(),
            LoginRequest(
                purchase.productId(),
                purchase.orderId(),
                licenseClient.clientId(),
                signature
            )
        )

        val builder = HttpRequest.Builder()
        builder.url("https://backend.example/api/login")
        builder.post(
            body.toRequestBody(
                MimeTypes.json()
            )
        )
        val request = builder.build()

        // Transport failures from execute (IOException, or IllegalStateException) become
        // PVException code 0; use closes the response on every branch below.
        val loginResponse = (try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw PVException(0, purchase, e)
        } catch (e: IllegalStateException) {
            throw PVException(0, purchase, e)
        }).use {
            when (val code = it.code) {
                200 -> {
                    try {
                        // The body is closed after reading; a null body, malformed JSON or a read
                        // error all map to code 3.
                        it.body?.use { rb -> json.decodeFromString(LoginResponse.serializer(), rb.string()) }
                            ?: throw PVException(3, purchase, RuntimeException("Empty response body"))
                    } catch (e: SerializationException) {
                        throw PVException(3, purchase, e)
                    } catch (e: IOException) {
                        throw PVException(3, purchase, e)
                    }
                }

                // This returns null from requestValidJwt itself, not just from the use block, and
                // the response is still closed.
                401 -> return null

                // A 404 maps to code 1 and any other non-200 status to code 3, each wrapping an
                // HttpException that holds the status.
                404 -> {
                    throw PVException(
                        1, purchase, HttpException(
                            code
                        )
                    )
                }

                else -> {
                    throw PVException(
                        3, purchase, HttpException(
                            code
                        )
                    )
                }
            }
        }

        // A 200 reply can still report a server-side error, which is treated like a bad response.
        if (loginResponse.error != null) {
            throw PVException(
                3,
                purchase,
                RuntimeException("Server error: ${loginResponse.error}")
            )
        }
        val jwt = loginResponse.token
            ?: throw PVException(
                3, purchase, RuntimeException("Token is null")
            )
        try {
            val parsed = JWT(jwt)
            parsed.verifyClaims(licenseClient)
            // The 3600-second leeway passed to isExpired is applied before the token counts as
            // expired; an expired token gives code 2 with no cause.
            if (parsed.isExpired(3600L)) {
                throw PVException(2, purchase, null)
            }
            return jwt
        } catch (e: PVException) {
            throw e
        } catch (e: Exception) {
            throw PVException(4, purchase, e)
        }
    }
}
