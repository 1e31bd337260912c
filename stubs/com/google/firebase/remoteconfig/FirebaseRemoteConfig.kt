// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here): only the members the
// app calls. There is no config server, so nothing is ever fetched, and the app sets no in-app
// defaults: every value is the library's static empty value (source VALUE_SOURCE_STATIC), which
// RemoteConfigStore reads as "no remote value".
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {

    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    /** Fetches and activates the server's values: with no server, nothing is activated. */
    fun fetchAndActivate(): Boolean = false

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private val shared by lazy { FirebaseRemoteConfig() }

        /**
         * Works with no FirebaseApp set up; the library throws IllegalStateException without an
         * initialized default app.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
