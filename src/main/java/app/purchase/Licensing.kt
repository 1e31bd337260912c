/*
 * Gives this installation a lasting random client id and checks that licence tokens carry it.
 */
package app.purchase

import android.content.SharedPreferences
import com.auth0.android.jwt.JWT
import java.util.UUID

/** The licence side of the server check. */
object Licensing {
    private const val KEY_CLIENT_ID = "dralalio.launcher.key.LICENSE_CLIENT_ID"

    /** This installation, as the server knows it: a random id made once and kept. */
    class Client(private val id: String) {
        fun clientId(): String = id
    }

    fun client(prefs: SharedPreferences): Client {
        val stored = prefs.getString(KEY_CLIENT_ID, null)
        if (stored != null) return Client(stored)
        // A new id is made only when none is stored; apply writes it in the background, but the
        // in-memory preferences return it to the next call at once.
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_CLIENT_ID, id).apply()
        return Client(id)
    }
}

/** Throws unless the token was issued to [client]. */
fun JWT.verifyClaims(client: Licensing.Client) {
    val tokenClient = getClaim("client_id").asString()
    // A mismatch fails check, which throws IllegalStateException with the message below.
    check(tokenClient == client.clientId()) { "Token issued to another client" }
}
