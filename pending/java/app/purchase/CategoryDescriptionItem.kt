package app.purchase

import app.purchase.ItemListAdapter.DrawableOverride
import app.purchase.ItemListAdapter.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

internal class CategoryDescriptionItem(context: LauncherContext, type: DescriptionKind) :
    BaseItem(context, 14, ItemIds.descriptionId(type)) {

    enum class DescriptionKind { ADD_FAVORITES, EDIT_HOME_FAVORITES, EDIT_HOME_SUGGESTIONS, EDIT_HOME_MEDIA }

    /**
     * Resolved once when the item is built, not again on each bind.
     */
    private val description = when (type) {
        DescriptionKind.EDIT_HOME_FAVORITES -> androidContext.getString(R.string.category_favorites_description_edit)
        // The same count, 8, picks the plural form and fills the format argument.
        DescriptionKind.ADD_FAVORITES -> androidContext.resources.getQuantityString(R.plurals.add_favorites_recommendation_count, 8, 8)
        DescriptionKind.EDIT_HOME_SUGGESTIONS -> androidContext.getString(R.string.category_suggestions_description_edit)
        DescriptionKind.EDIT_HOME_MEDIA -> androidContext.getString(R.string.app_options_music_summary)
    }

    public override fun bind(holder: ListItem) {
        // Binding to any other holder kind fails with IllegalArgumentException.
        require(holder is DrawableOverride)
        holder.textView.text = description
    }
}
