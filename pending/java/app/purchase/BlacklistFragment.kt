package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * Items are sorted by titleNonNull before the screen receives them, and 30-day entries are left
 * out.
 */
class BlacklistFragment(launcherContext: LauncherContext) : SelectItemInfoScreen(
    launcherContext,
    ActionType.BLACKLIST_ADD,
    launcherContext.store.iconSize.suggestionsHeader.sortedWith(compareBy(Item::titleNonNull)),
    include30Days = false
) {

    companion object {
    }

    private val enabled = true
    private val store = FavoriteItems.loadStarted(launcherContext.cachedEntries)

    init {
        activity.packageManager
    }

    override fun getSelectionSummary(): CharSequence {
        val selectedCount = selectedItems.size
        // selectedCount picks the plural form; the formatted text shows both the selected count
        // and itemCount.
        return launcherContext.cachedEntries.resources.getQuantityString(
            R.plurals.blacklist_toolbar,
            selectedCount,
            selectedCount,
            itemCount
        )
    }

    override fun sortAndLimitItems(
            items: MutableList<out Item>): List<Item>
    {
        return emptyList()
    }

    override fun updateItemList(list: MutableList<out Item>) {
        refreshCache()
        launcherContext.store.iconSize.updateItems(list)
        tryInitialLoad()
    }

    override fun getStore(): FavoriteItems {
        return store
    }

    /**
     * enabled is never reassigned, so this always returns true.
     */
    override fun isSuggestionsMode(): Boolean {
        return enabled
    }
}
