/*
 * Base of the items the details popup works on: subclasses say whether the item is still installed
 * and how to delete it, and getComponentKey returns the package-and-user key given to the
 * constructor.
 */
package app.purchase

import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext

/**
 * An item the details popup acts on (an app, later a pinned shortcut): it can be listed in the
 * app list's feeds, deleted, and belongs to a package of one user.
 */
abstract class ActionItemSource(launcher: DialogHost, settings: PackageUserKey, binder: Anchor) :
    Item(launcher, settings, binder) {

    abstract fun isInstalled(): Boolean

    abstract fun delete(launcher: LauncherContext)

    fun getComponentKey(): PackageUserKey = getSettings()
}
