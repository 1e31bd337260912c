/*
 * Reads the similar-letters flag once, at construction, and defaults to true when it is unset.
 */
package dralalio.launcher.savesystem

import android.content.SharedPreferences

class SimilarLettersSetting(preferences: SharedPreferences) {
    val enabled: Boolean =
        preferences.getBoolean(PreferenceKeys.similarLettersKey, true)
}
