/*
 * Wraps one shortcut as a quick-actions row: binding shows its label and an icon at the screen
 * density, and a tap starts it for its user and dismisses the popup.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.shortcut.ShortcutInfo4
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils

/** One of the app's shortcuts in the quick-actions popup: a tap starts it and closes the popup. */
class ActionShortcut(
    launcherContext: LauncherContext,
    val shortcut: ShortcutInfo4,
    override val index: Int,
) : ActionListItem(launcherContext, ActionsAdapter.VIEW_TYPE_ICON_TEXT, ItemCategory.shortcut.itemType()) {

    override val type: EmptyStateType
        get() = EmptyStateType.SHORTCUT

    override fun bindViewHolder(holder: ActionsAdapter.ListItem) {
        // Throws ClassCastException if this row is bound to a holder of another layout; its view
        // type selects the icon-and-title layout.
        holder as ActionsAdapter.IconTextHolder
        holder.titleView.text = shortcut.getLabel()
        holder.iconView.setImageDrawable(shortcut.getIcon(launcherContext.context.resources.displayMetrics.densityDpi))
    }

    override fun onItemClick(holder: ActionsAdapter.ListItem, view: View) {
        // The user is looked up from the shortcut's serial at tap time.
        val user = launcherContext.userCache.getUserForSerial(shortcut.getUserSerial())
        launcherContext.eventBus.startShortcut(shortcut.getPackageName(), shortcut.getId(),
            ViewUtils.getScreenRect(view), ViewAnimations.makeLaunchOptions(view), user)
        launcherContext.actionsManager.dismissDialog()
    }

    override fun isSameItem(other: ActionListItem): Boolean =
        other is ActionShortcut && other.shortcut.getId() == shortcut.getId()

    /**
     * A shortcut with the same id but a new label counts as the same row with changed content.
     */
    override fun isContentSame(other: ActionListItem): Boolean =
        other is ActionShortcut && other.shortcut.getLabel() == shortcut.getLabel()
}
