package common

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.BaseScreen
import app.purchase.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.search.MarketSearchItem
import dralalio.launcher.search.SearchHintItem
import dralalio.launcher.search.SearchScreen

/**
 * What the home toolbar's search field drives in the launcher list: focusing it shows the search
 * page in place of the home page, closing it brings the home page back, and submitting a query
 * opens the search's first result.
 */
class ToolbarPresenter(private val launcher: LauncherContext) {

    private val searchScreen by lazy { SearchScreen(launcher, launcher.homeScreen) }

    fun currentScreen(): BaseScreen? = launcher.screenManager.currentScreen()

    fun mode(): ToolbarMode = when (currentScreen()) {
        is SearchScreen -> ToolbarMode.SEARCH
        is dralalio.launcher.icon.SelectCustomIconScreen -> ToolbarMode.CUSTOM_ICON
        is dralalio.launcher.icon.CustomIconSearch -> ToolbarMode.CUSTOM_ICON_SEARCH
        else -> ToolbarMode.ALL
    }

    fun openSearch() {
        launcher.screenManager.show(searchScreen)
        searchScreen.refreshItems()
    }

    fun closeSearch() {
        if (mode() == ToolbarMode.SEARCH) launcher.screenManager.show(launcher.homeScreen)
    }

    /** The floating button: the page it shows on acts on it (the home page starts the assistant). */
    fun onFabClick() {
        currentScreen()?.isSwitchable()
    }

    /** Enter in the search field opens the first result, the row marked "Press enter to open". */
    fun submitSearch(searchView: SearchView) {
        val rows = (currentScreen() as? SearchScreen)?.hsiList() ?: return
        val position = rows.indexOfFirst { it is SearchHintItem || it is MarketSearchItem }
        if (position < 0) return
        val list = searchView.rootView.findViewById<RecyclerView>(R.id.recycler_view) ?: return
        val holder = list.findViewHolderForAdapterPosition(position) as? ListItem ?: return
        rows[position].onClick(holder, holder.itemView)
    }
}
