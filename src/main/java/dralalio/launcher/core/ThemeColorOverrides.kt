/*
 * Gives the icon code the theme in use and the colours stored per theme and package in shared
 * preferences. Pro state and purchase tokens are read through an optional BillingManager; without
 * one they count as not Pro and no tokens.
 */
package dralalio.launcher.core

import android.content.Context
import app.purchase.BillingManager
import android.content.SharedPreferences
import android.content.res.Configuration

/** The launcher's look as its icon factories read it: the name of the theme in use. */
class LauncherResources(private val context: Context) {
    /** "dark" while the night theme is in use, else "light". */
    fun themeName(): String =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}

/** The launcher's stored settings, as the icon factories and the app updates read them. */
class LauncherSettings(private val prefs: SharedPreferences, private val billing: BillingManager? = null) {
    /**
     * Each call wraps the same preferences in a new, stateless reader.
     */
    fun colorOverrides() = ColorOverrides(prefs)

    /** The Pro options: on while the purchases give Pro. */
    val options get() = Options(billing?.proStatus?.isPro == true)

    /** The stored purchases' server tokens (null until the server confirms one); a real token is far longer than 32 characters. */
    val iconList: List<String?> get() = billing?.repository?.getAll().orEmpty().map { it.jwt }

    class Options(val isEnabled: Boolean)
}

/** Each theme's per-package colour overrides, stored under `COLOR_OVERRIDE_<theme>_<package>`. */
class ColorOverrides(private val prefs: SharedPreferences) {
    /** The colour stored for [packageName] in [theme], or null when it has none. */
    fun colorFor(packageName: String, theme: String): Int? {
        // Example: theme "dark" and package com.example give the key
        // dralalio.launcher.key.COLOR_OVERRIDE_dark_com.example. The theme name comes from
        // LauncherResources.themeName.
        val key = "dralalio.launcher.key.COLOR_OVERRIDE_${theme}_$packageName"
        // contains is checked first because 0 is itself a valid colour, transparent black. Only a
        // missing key yields null.
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }
}
