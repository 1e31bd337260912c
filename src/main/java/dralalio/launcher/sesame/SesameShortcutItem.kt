/*
 * An Item backed by a SesameShortcut. Its package key falls back to the Sesame app's package when
 * the shortcut has none. Its label is the shortcut's plain label and its icon comes from
 * SesameIconFactory. Opening it passes the shortcut to the launcher's Sesame manager. It cannot be
 * moved.
 */
package dralalio.launcher.sesame

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.Anchor
import app.purchase.Item
import app.purchase.ItemHolder
import app.purchase.PackageUserKey
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.CharacterItem
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut

/**
 * A shortcut Sesame holds (a search result, a recent shortcut), shown as an item: [id] numbers it
 * within its list (anchor type 3). Opening it runs its action in Sesame.
 */
class SesameShortcutItem(host: DialogHost, val shortcut: SesameShortcut, id: Int) :
    Item(host, PackageUserKey(shortcut.packageName ?: SesameFrontend.SESAME_PACKAGE, host.userCache.myUser), Anchor(id, 3)) {

    /**
     * Read from the shortcut on every access.
     */
    val resolvedLabel: String get() = shortcut.plainLabel

    init {
        // The scroll section is a CharacterItem of the whole uppercased label, not just its first
        // letter; the lowercased label is passed as well.
        setup(id, resolvedLabel, resolvedLabel.lowercase(), null, 0, CharacterItem(resolvedLabel.uppercase()), 0, 0)
    }

    /** Its actions besides opening it (call, sms, email). */
    fun getActions() = shortcut.actions.filter { it.category != "open" }

    override fun onOpen(launcher: LauncherContext, sourceView: View?, info: ItemHolder?, viewBundle: Bundle?) {
        // sourceView, info and viewBundle play no part; only the shortcut is passed on.
        launcher.sesameManager.runShortcutAction(shortcut)
    }

    override fun loadIcon(): Drawable =
        SesameIconFactory.createShortcutIcon(launcher, shortcut.iconUri, resolvedLabel, shortcut.packageName)

    override fun isMovable() = false
}
