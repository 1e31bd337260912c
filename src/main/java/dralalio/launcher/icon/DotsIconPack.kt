/*
 * Provides dot-style icons: each app and shortcut icon is a TintedIconDrawable whose colour comes
 * from the stored setting, with a fallback when that colour is 0.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import app.purchase.IconPack as AppEntry

import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutInfo3

class DotsIconPack(context: Context) : PackIconLoader(
    context,
    context.resources,
    DotsIconPack.DOTS,
    emptyMap(),
    null,
    null,
    null,
    1f
), IconProvider {
    override fun getAppIcon(
        info: LauncherActivityInfo,
        iconPack: AppEntry
    ): Drawable {
        // A pack colour of 0 counts as unset, so grey_100 is used instead.
        val density = iconPack.iconColor
        return TintedIconDrawable(
            context,
            if (density == 0) ContextCompat.getColor(
                context,
                R.color.grey_100
            ) else density
        )
    }

    override fun getIcon(shortcut: ShortcutInfo3): Drawable {
        // A shortcut colour of 0 falls back to the shortcut's original icon colour.
        val integer = shortcut.iconColor
        return TintedIconDrawable(
            context,
            if (integer == 0) shortcut.originalIconColor else integer
        )
    }

    companion object {
        const val DOTS: String = "~dots~"
    }
}
