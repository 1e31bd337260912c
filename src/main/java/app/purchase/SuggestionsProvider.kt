/*
 * Turns the favorites feed into home rows. getApps supplies the feed's items, and createItem
 * places each at its index in that feed.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

/**
 * The favorites on the home page: every app of the favorites feed (4) is a row, in the feed's
 * order, below the clock.
 */
class SuggestionsProvider(context: LauncherContext, core: HomeScreen) : CardPresenter(context, core) {

    private val favorites = context.dataRepository.favoritesSection

    override fun createItem(app: Item): SectionedItem? {
        val index = favorites.indexOfItem(app)
        // The feed index becomes the row's position; an app missing from the feed gets no row.
        return if (index >= 0) SectionedItem(getContext(), HomeAdapter.VIEW_TYPE_APP, HsiType.PINNED, index, app) else null
    }

    override fun getApps(): List<Item> = favorites.getItems()
}
