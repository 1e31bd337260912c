// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (not served here): a config value
// as a string, read as the types the app asks for, with the source it came from.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String, val source: Int) {
    fun asString(): String = value

    /** An empty or non-numeric value reads as 0, as in the library. */
    fun asLong(): Long = value.trim().toLongOrNull() ?: 0L

    /**
     * Any other text reads false; the library throws IllegalArgumentException instead.
     */
    fun asBoolean(): Boolean = value.trim().lowercase() in setOf("1", "true", "t", "yes", "y", "on")
}
