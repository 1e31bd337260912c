/*
 * Supplies the marker package that the item model compares against, and two helpers named
 * iconPack: one reads a component's package, the other a stored text setting.
 */
package app.purchase

import android.content.ComponentName
import android.content.SharedPreferences

/** The package of a component that names none: the item model leaves such an entry out of the active apps. */
object ComponentDefaults {
    fun defaultComponent(): String = ""
}

/** The package a component belongs to, as the item model compares it with [ComponentDefaults.defaultComponent]. */
val ComponentName.iconPack: String get() = packageName

/** A stored text setting, or null when there is none (the item model reads its channel multiplier so). */
fun SharedPreferences.iconPack(key: String): String? = getString(key, null)
