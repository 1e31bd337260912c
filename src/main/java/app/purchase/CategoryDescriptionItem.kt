/*
 * Shows a description text picked by kind, resolved once when the item is built and written into a
 * text holder on bind.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

internal class CategoryDescriptionItem(context: LauncherContext, type: DescriptionKind) :
    BaseItem(context, 14, Ids.descriptionId(type)) {

    enum class DescriptionKind { ADD_FAVORITES, EDIT_HOME_FAVORITES, EDIT_HOME_SUGGESTIONS, EDIT_HOME_MEDIA }

    private val description = when (type) {
        DescriptionKind.EDIT_HOME_FAVORITES -> this.context.getString(R.string.category_favorites_description_edit)
        // Both the quantity and the format argument are 8, which selects and fills the plural form
        // for a count of eight.
        DescriptionKind.ADD_FAVORITES -> this.context.resources.getQuantityString(R.plurals.add_favorites_recommendation_count, 8, 8)
        DescriptionKind.EDIT_HOME_SUGGESTIONS -> this.context.getString(R.string.category_suggestions_description_edit)
        DescriptionKind.EDIT_HOME_MEDIA -> this.context.getString(R.string.app_options_music_summary)
    }

    public override fun bind(holder: ListItem) {
        // Any holder other than a TextHolder throws IllegalArgumentException here.
        require(holder is TextHolder)
        holder.textView.text = description
    }
}
