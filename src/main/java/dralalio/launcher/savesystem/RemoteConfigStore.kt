package dralalio.launcher.savesystem

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class RemoteConfigStore(context: Context) {
    private val config: FirebaseRemoteConfig

    init {
        // The Firebase app is initialized before getInstance is called.
        FirebaseApp.initializeApp(context)

        config = FirebaseRemoteConfig.getInstance()
    }

    // Only values that came from the remote source are used
    private fun getValidValue(key: String): FirebaseRemoteConfigValue? {
        val value = config.getValue(key)
        // Default and static values are rejected, so every getter returns null until a remote
        // value has been fetched and activated.
        val isValid = value.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE

        return value.takeIf { isValid }
    }

    fun fetch() {
        config.fetchAndActivate()
    }

    /**
     * A null result means no remote value is available.
     */
    fun getLong(key: String): Long? = getValidValue(key)?.asLong()
    fun getBoolean(key: String): Boolean? = getValidValue(key)?.asBoolean()
    fun getString(key: String): String? = getValidValue(key)?.asString()

    /** Whether each logged launch also sends its item's kind ("open_action_item"); off without a remote value. */
    fun density(): Boolean = getBoolean("log_open_action_item") ?: false
}
