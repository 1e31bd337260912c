/*
 * Backs the action that edits Sesame actions: each click hands the stored intent to
 * LauncherUtil.startIntent, and every call for a scroll item returns a new ScrollItem.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.view.View

import app.purchase.ActionHandler
import app.purchase.ListItem

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.LauncherUtil

class SesameEditActionInfo(
    launcher: LauncherContext,
    private val intent: Intent
) :
        ActionHandler(launcher, ActionHandler.Action.SESAME_EDIT_ACTIONS) {
    override fun scrollItem(): ScrollItem = ScrollItem.create()

    override fun onClick(holder: ListItem, view: View) {
        LauncherUtil.startIntent(launcher().context, intent)
    }
}
