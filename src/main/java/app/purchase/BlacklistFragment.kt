/*
 * Shows a selection screen seeded with the loader's items sorted by titleNonNull, its toolbar
 * reporting how many items are selected out of the total. Saving a list refreshes the cache,
 * replaces the loader's items, then reruns the initial load. Favorites come from FavoriteItems for
 * this context, and suggestions mode stays on.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

class BlacklistFragment(launcherContext: LauncherContext) : SelectItemInfoScreen(
    launcherContext,
    HostScreen.BLACKLIST_ADD,
    // The hidden apps (feed 9) are the first selection.
    launcherContext.dataRepository.loader.getItems().sortedWith(compareBy(Item::titleNonNull)),
    false
) {

    companion object {
    }

    private val enabled = true
    private val store = FavoriteItems.forContext(launcherContext.context)

    init {
        launcherContext.context.packageManager
    }

    /**
     * Example: 3 selected of 20 items picks the plural form for 3 and formats with 3 and 20.
     */
    override fun getSelectionSummary(): CharSequence {
        val selectedCount = selectedItems.size
        return hostContext.context.resources.getQuantityString(
            R.plurals.blacklist_toolbar,
            selectedCount,
            selectedCount,
            itemCount
        )
    }

    override fun sortAndLimitItems(
            items: List<Item>): List<Item>
    {
        return emptyList()
    }

    /**
     * The cache refresh runs before the loader's items are replaced.
     */
    override fun updateItemList(list: List<Item>) {
        refreshCache()
        hostContext.dataRepository.loader.replaceAll(list)
        tryInitialLoad()
    }

    override val favoriteItems: FavoriteItems
        get() = store

    override fun isSuggestionsMode(): Boolean {
        return enabled
    }
}
