/*
 * Supplies a drawable for a shortcut, or null when there is none.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

import dralalio.launcher.shortcut.ShortcutInfo3

interface IconProvider {
    fun getIcon(shortcut: ShortcutInfo3): Drawable?
}
