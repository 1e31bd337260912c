package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import app.purchase.IconPack
import common.IconShapes
import common.TintedIconDrawable

import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutInfo3

class DotsIconPack(context: Context) : AbstractIconPack(
    context,
    context.resources,
    DotsIconPack.DOTS,
    IconShapes.defaultShape(),
    null,
    null,
    null,
    1f
), IconProvider {
    override fun getAppIcon(
        info: LauncherActivityInfo,
        iconPack: IconPack
    ): Drawable {
        // A density of 0 means the pack sets no tint, so the grey color resource is used instead.
        val density = iconPack.density
        return TintedIconDrawable(
            context,
            if (density == 0) ContextCompat.getColor(
                context,
                R.color.grey_100
            ) else density
        )
    }

    override fun getIcon(shortcut: ShortcutInfo3): Drawable {
        // A custom icon of 0 means none was chosen, so the shortcut's default icon is tinted
        // instead.
        val integer = shortcut.customIcon
        return TintedIconDrawable(
            context,
            if (integer == 0) shortcut.defaultIcon else integer
        )
    }

    companion object {
        const val DOTS: String = "~dots~"
    }
}
