/*
 * Wraps a launchable activity as a list Item that can be shown but not opened or moved. The base
 * class derives the package and user key from the component key, labels itself through setLabel at
 * construction, and leaves icon loading to two variants. One variant is backed by a
 * LauncherActivityInfo for any user. The other is backed by a plain ActivityInfo and always
 * belongs to the current user.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.Anchor
import app.purchase.AppKey as ComponentUserKey
import app.purchase.Item
import app.purchase.ItemHolder
import app.purchase.PackageUserKey
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * The user is looked up by the key's serial, and an unknown serial falls back to the host's own
 * user instead of failing.
 */
abstract class ShortcutItem(
    host: DialogHost,
    val shortcutKey: ComponentUserKey,
    label: CharSequence,
    position: Int
) : Item(host, PackageUserKey(shortcutKey.packageName, host.userCache.getUserForSerial(shortcutKey.userSerial) ?: host.userCache.myUser), Anchor(position, 5)) {

    val isFixed: Boolean = false

    /**
     * This runs before subclass properties such as launcherActivityInfo are assigned, so setLabel
     * must not reach them.
     */
    init {
        setLabel(position, label)
    }

    class LauncherShortcutItem(
        host: DialogHost,
        val launcherActivityInfo: LauncherActivityInfo,
        position: Int
    ) : ShortcutItem(
        host,
        ComponentUserKey(host.userCache, launcherActivityInfo),
        launcherActivityInfo.label,
        position
    ) {
        override fun loadIcon(): Drawable {
            // Asks for the icon at the launcher's current icon size, passed as the density
            // argument of getIcon.
            val density = launcher.iconManager.currentIconSize()
            return launcherActivityInfo.getIcon(density)
        }
    }

    class ActivityShortcutItem(
        host: DialogHost,
        private val activityInfo: ActivityInfo,
        private val packageManager: PackageManager,
        position: Int
    ) : ShortcutItem(
        host,
        ComponentUserKey(
            activityInfo.packageName,
            activityInfo.name,
            host.userCache.mySerial
        ),
        activityInfo.loadLabel(packageManager),
        position
    ) {
        override fun loadIcon(): Drawable {
            return activityInfo.loadIcon(packageManager)
        }
    }

    fun setLabel(position: Int, label: CharSequence) {
        // Stores a String copy of any label that is not already a String, such as a styled
        // CharSequence from loadLabel.
        setup(
            position,
            if (label is String) label else label.toString(),
            "#",
            null,
            0,
            ScrollItem.default,
            0,
            0
        )
    }

    override fun onOpen(
        launcher: LauncherContext,
        sourceView: View?,
        info: ItemHolder?,
        viewBundle: Bundle?
    ): Unit = throw UnsupportedOperationException()

    override fun isMovable() = false
}
