package app.purchase

import android.content.res.Resources
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * A text row of a launcher list that stands for one of the launcher's own actions ([Action]);
 * its title is the action's, and the subclass says what a tap does (see [ActionSwitchMaps2]).
 */
abstract class ActionHandler(launcher: LauncherContext, val action: Action) :
    BaseItem(launcher, HomeAdapter.VIEW_TYPE_TEXT, action.ordinal.toLong()) {

    enum class Action { SETTINGS, HIDDEN_APPS, SELECT_FAVORITES, STREAM, PRO_UPGRADE, MEDIA_PRO_REQUIRED, MEDIA_EDIT, SESAME_EDIT_ACTIONS }

    fun launcher(): LauncherContext = launcher

    /** The scrollbar section the row belongs to. */
    abstract fun scrollItem(): ScrollItem

    override fun getScrollItem(): ScrollItem = scrollItem()

    override fun bind(holder: ListItem) {
        // The titles are listed in the order of the second table.
        val titles = context.resources.getStringArray(R.array.action_handler_titles)
        (holder as TextHolder).textView.text =
            titles.getOrNull(ActionSwitchMaps2.`$SwitchMap$app$purchase$ActionHandler$Action$`[action.ordinal] - 1)
                ?: throw Resources.NotFoundException(action.name)
    }
}
