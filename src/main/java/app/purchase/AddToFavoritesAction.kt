/*
 * Lets the user choose the items saved as the favorites section, starting from the favorites
 * already stored. When a new item list arrives, an empty list or one longer than eight opens a
 * dialog whose negative button still saves, and any other list is saved at once. Saving replaces
 * the stored favorites with the current selection, then either hands control to the setup callback
 * or dismisses the current dialog. With a callback the screen is confirmable, loads FavoriteItems
 * for the context and skips the inherited initial load.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext

class AddToFavoritesAction(
    launcher: LauncherContext, private val callback: SetupWizardViewModel?
) :
    SelectItemInfoScreen(
        launcher,
        HostScreen.ADD_TO_FAVORITES,
        // The stored favorites are the first selection.
        launcher.dataRepository.favoritesSection.getItems(),
        true,
    ) {

    /**
     * Computed once from a val, so the screen stays in one mode, with or without a callback, for
     * its whole lifetime.
     */
    private val hasCallback = callback != null
    /**
     * Loaded only at construction and only when a callback exists; otherwise favoriteItems stays
     * null.
     */
    private val favorites = if (hasCallback) FavoriteItems.forContext(launcher.context) else null

    override val favoriteItems: FavoriteItems?
        get() = favorites

    override val isConfirmable: Boolean
        get() = hasCallback

    /**
     * With a callback this returns false without calling the parent, so the inherited initial load
     * never runs; without one the parent decides.
     */
    override fun tryInitialLoad(): Boolean {
        return if (callback != null) false else super.tryInitialLoad()
    }

    private fun showNoFavoritesDialog(host: DialogHost) {
        host.dialogManager.apply {
            showDialog {
                setTitleRes(R.string.dialog_no_favorites_title)
                setMessageRes(R.string.add_to_favorites_explanation)
                setPositiveButtonRes(R.string.dialog_no_favorites_positive)
                // The negative button saves anyway, as in the too-many dialog; no action is
                // attached to the positive button here.
                setNegativeButtonRes(R.string.dialog_no_favorites_negative) { _, _ -> addFavorites() }
            }
        }
    }

    private fun showTooManyFavoritesDialog(host: DialogHost) {
        host.dialogManager.apply {
            showDialog {
                setTitleRes(R.string.dialog_too_many_favorites_title)
                // The same 8 is passed both as the plural quantity and as the format argument.
                setMessage(
                    host.context.resources.getQuantityString(
                        R.plurals.add_favorites_recommendation_count,
                        8,
                        8
                    )
                )
                setPositiveButtonRes(R.string.dialog_too_many_favorites_positive)
                setNegativeButtonRes(R.string.dialog_too_many_favorites_negative) { _, _ -> addFavorites() }
            }
        }
    }

    /**
     * prepare() runs before the write, and the list stored is selectedItems, not the list passed
     * to updateItemList.
     */
    private fun addFavorites() {
        prepare()
        host.dataRepository.favoritesSection.replaceAll(selectedItems)
        if (callback != null) {
            callback.completeSetup()
        } else {
            host.dialogManager.dismissCurrent()
        }
    }

    /**
     * For example, 0 items open the empty-list dialog, 9 items open the confirmation dialog, and 1
     * to 8 items are saved directly.
     */
    override fun updateItemList(inNewItems: List<Item>) {
        when {
            inNewItems.isEmpty() -> showNoFavoritesDialog(host)
            // More than 8 favorites asks for confirmation first
            inNewItems.size > 8 -> showTooManyFavoritesDialog(host)
            else -> addFavorites()
        }
    }

    /**
     * For 3 selected items this returns the plural string for quantity 3 with 3 filled in; zero
     * uses a separate plain string instead of a plural.
     */
    override fun getSelectionSummary(): CharSequence =
        selectedItems.size.let {
            when (it) {
                0 -> host.context.getString(R.string.add_favorites_toolbar_nothing_selected)
                else -> host.context.resources.getQuantityString(R.plurals.add_favorites_toolbar, it, it)
            }
        }

    override fun createExtraHeader(): ExtraHeader = CategoryDescriptionItem(
        host, CategoryDescriptionItem.DescriptionKind.ADD_FAVORITES
    )

    companion object
}
