/*
 * Keeps once-only flags as timestamp entries in shared preferences.
 */
package app.purchase

import android.content.SharedPreferences

/**
 * Once-only flags of the app (an onboarding step done, ...), kept by id in the shared preferences
 * with the time they were set.
 */
class KeyValueStore(private val prefs: SharedPreferences) {
    /**
     * Only the key's presence counts here; the stored time is not read.
     */
    fun isFlagSet(id: Long): Boolean = prefs.contains(key(id))

    fun setLong(id: Long) {
        prefs.edit().putLong(key(id), System.currentTimeMillis()).apply()
    }

    /**
     * Id 7, for example, maps to the key ending in FLAG_7.
     */
    private fun key(id: Long) = "dralalio.launcher.key.FLAG_$id"
}
