/*
 * Drives the search flow in the launcher list and derives the toolbar mode from the current
 * screen's type. openSearch shows a search screen built on first use, or waits for the first page
 * through a screen-change listener. closeSearch returns to the home screen from any mode other
 * than ALL. exitRequests is a LiveData that hides its current value from late observers.
 * submitSearch opens the first hint or market row.
 */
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
import kotlinx.coroutines.launch

/**
 * What the home toolbar's search field drives in the launcher list: focusing it shows the search
 * page in place of the home page, closing it brings the home page back, and submitting a query
 * opens the search's first result.
 */
class ToolbarPresenter(private val launcher: LauncherContext) {

    /**
     * Built on first use and then reused, so the same search screen instance serves every opening.
     */
    private val searchScreen by lazy { SearchScreen(launcher, launcher.homeScreen) }

    // A window that starts observing later does not get the request that came before it.
    private val exitRequests = object : androidx.lifecycle.MutableLiveData<app.purchase.LaunchRequest>() {
        override fun observe(owner: androidx.lifecycle.LifecycleOwner, observer: androidx.lifecycle.Observer<in app.purchase.LaunchRequest>) {
            // The value at subscribe time is remembered: a request R1 already set is skipped and a
            // later R2 is delivered. The check uses identity, so setting R1 again is also skipped.
            val earlier = value
            super.observe(owner) { if (it !== earlier) observer.onChanged(it) }
        }
    }

    /** What the home window returns before it finishes (the Locale setting editor's result). */
    fun exitRequests(): androidx.lifecycle.MutableLiveData<app.purchase.LaunchRequest> = exitRequests

    fun currentScreen(): BaseScreen? = launcher.screenManager.currentScreen()

    /**
     * Any other screen type, or no screen at all, counts as ALL.
     */
    fun mode(): ToolbarMode = when (currentScreen()) {
        is SearchScreen -> ToolbarMode.SEARCH
        is dralalio.launcher.icon.SelectCustomIconScreen -> ToolbarMode.CUSTOM_ICON
        is dralalio.launcher.icon.CustomIconSearch -> ToolbarMode.CUSTOM_ICON_SEARCH
        else -> ToolbarMode.ALL
    }

    // The search page reads the app list, which loads off the main thread: a search asked for before
    // the list shows its first page (automatic search on start) opens right after that page.
    private var searchOnFirstPage = false

    init {
        launcher.screenManager.addChangeListener {
            // The flag is cleared on the first change, whatever the screen, so the deferred search
            // runs at most once.
            if (searchOnFirstPage) {
                searchOnFirstPage = false
                // Running in a coroutine lets the search start after the listener returns. It
                // opens only if the page shown then is still in ALL mode.
                launcher.launch { if (mode() == ToolbarMode.ALL) openSearch() }
            }
        }
    }

    fun openSearch() {
        // No page yet means the list has not loaded, so the request is remembered instead of
        // showing the search over nothing.
        if (currentScreen() == null) {
            searchOnFirstPage = true
            return
        }
        launcher.screenManager.show(searchScreen)
        launcher.uiState.overlays.searchBarVisible = true
        // The rows are refreshed on every opening, not only the first.
        searchScreen.refreshItems()
    }

    /** Leaves the search page, or the custom-icon pages (an item's icon list and its search), for the home page. */
    fun closeSearch() {
        // In ALL mode this does nothing.
        if (mode() != ToolbarMode.ALL) launcher.screenManager.show(launcher.homeScreen)
    }

    /** True while the toolbar shows: it has a title once the list shows a page. */
    val isDisplayed: Boolean get() = launcher.toolbarModel().title().value != null

    /** With automatic search on, the search stays open when its field loses focus or is closed. */
    fun hasSearchOverride(): Boolean = launcher.settingsModel().homeSettings().automaticSearch().value == true

    /** The floating button: the page it shows on acts on it (the home page starts the assistant). */
    fun onFabClick() {
        currentScreen()?.isSwitchable()
    }

    /** A long press on the floating button: on the home page, whose button is the assistant's, the voice assistant starts. */
    fun onLongPress() {
        // Both checks must pass: the home page is shown and its floating button is visible.
        if (currentScreen() is app.purchase.HomeScreen && launcher.toolbarModel().isFabVisible()) {
            dralalio.launcher.util.GoogleSearchLauncher.startVoiceAssist(launcher.context)
        }
    }

    /** Enter in the search field opens the first result, the row marked "Press enter to open". */
    fun submitSearch(searchView: SearchView) {
        // Outside the search page, Enter does nothing.
        val rows = (currentScreen() as? SearchScreen)?.hsiList() ?: return
        // The first hint or market row is used: rows [app, hint, market] give position 1.
        val position = rows.indexOfFirst { it is SearchHintItem || it is MarketSearchItem }
        if (position < 0) return
        val list = searchView.rootView.findViewById<RecyclerView>(R.id.recycler_view) ?: return
        // The row must be laid out. A position scrolled off-screen has no holder, and then nothing
        // opens.
        val holder = list.findViewHolderForAdapterPosition(position) as? ListItem ?: return
        // The row's own onClick gets its holder and view, as it would from a real tap.
        rows[position].onClick(holder, holder.itemView)
    }
}
