package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

/** The launcher's look as its icon factories read it: the name of the theme in use. */
class LauncherResources(private val context: Context) {
    /** "dark" while the night theme is in use, else "light". */
    fun themeName(): String =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}

/** The launcher's stored settings, as the icon factories read them. */
class LauncherSettings(private val prefs: SharedPreferences) {
    fun colorOverrides() = ColorOverrides(prefs)
}

/** Each theme's per-package colour overrides, stored under `COLOR_OVERRIDE_<theme>_<package>`. */
class ColorOverrides(private val prefs: SharedPreferences) {
    /** The colour stored for [packageName] in [theme], or null when it has none. */
    fun colorFor(packageName: String, theme: String): Int? {
        val key = "dralalio.launcher.key.COLOR_OVERRIDE_${theme}_$packageName"
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }
}
