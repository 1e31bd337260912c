/*
 * Turns one Sesame shortcut action into a launcher item that cannot be moved. The item is keyed by
 * the shortcut's package and the current user, and anchored by the hash of the action category.
 * Construction rejects the "open" category and sets up the label. The icon is chosen by category,
 * and opening the item either asks for the call permission or starts the action's intent.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import app.purchase.Item as ActionItem
import app.purchase.Anchor
import app.purchase.ItemHolder
import app.purchase.PackageUserKey

import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.FeatureFlags

import kotlinx.coroutines.launch

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * A shortcut whose packageName is null falls back to a fixed package name, so the key always has a
 * package.
 */
class SesameActionConfigInfo(
    host: DialogHost,
    private val shortcut: SesameShortcut,
    private val action: ShortcutAction
):
        ActionItem(
        host,
        PackageUserKey(shortcut.packageName ?: "ninja.sesame.app.edge", host.userCache.myUser),
        Anchor(action.category.hashCode(), 4)
) {
    init {
        // Creating the item with the "open" category throws IllegalArgumentException.
        require(action.category != "open")
        // The category hash serves as both the anchor id and the content description id, so every
        // action of the same category shares both.
        initLabelIcon(action.category.hashCode())
    }

    /**
     * Only call, sms and email have built-in icons; any other category makes createBuiltInIcon
     * throw SwitchCaseException.
     */
    override fun loadIcon(): Drawable? =
        SesameIconFactory.createBuiltInIcon(launcher, action.category, shortcut.packageName)

    @Suppress("SameParameterValue")
    fun initLabelIcon(contentDescriptionTextId: Int) {
        // A null action label is passed as an empty string; the remaining arguments are fixed for
        // every action.
        setup(
                contentDescriptionTextId,
                action.label ?: "",
                "#",
                null,
                0,
                ScrollItem.create(),
                0,
                0)
    }

    fun isLabelled() = false

    override fun isMovable() = false

    fun getShortcut() = shortcut

    fun getAction() = action

    override fun onOpen(launcher: LauncherContext, view: View?, state: ItemHolder?, bundle: Bundle?) {
        // A call action first asks for the call permission when it is missing
        if (action.category == "call" &&
                FeatureFlags.callsDisabled.not() &&
                FeatureFlags.telephonyRequired &&
                launcher.permissionManager.isPermissionGranted("android.permission.CALL_PHONE").not() &&
                launcher.permissionManager.hasTelephony()) {
            // This branch starts no activity, so the call goes through only when the item is
            // opened again after the permission is granted.
            launcher.launch {
                launcher.permissionManager.requestPermission("android.permission.CALL_PHONE")
            }
        } else {
            // addCategory and setFlags change action.intent itself and return it, and setFlags
            // replaces any flags it already had. FLAG_ACTIVITY_NEW_TASK lets the start work even
            // when launcher.context is not an Activity.
            val intent = action.intent.addCategory(Intent.CATEGORY_LAUNCHER).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

            launcher.context.startActivity(intent)
        }
    }
}
