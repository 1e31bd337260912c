/*
 * Holds the toolbar's LiveData values: the title, search visibility, the up button and the
 * floating button's icon. They are worked out again from the current screen. The model registers
 * with the screen manager at construction and also reads the current screen once, so it works
 * whether it is built before or after the first page. Updates always land on the main thread,
 * because LiveData.value may only be set there.
 */
package common

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.purchase.BaseItemInfoScreen
import app.purchase.BaseScreen
import app.purchase.ViewHolderData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.ViewUtils

/**
 * The home toolbar and its floating button, following the page the launcher list shows: the title is
 * the page's summary (empty when it has none; no title before any page shows), the search field shows
 * on every page but the pickers, which show the up button instead, and the button's icon is the page's
 * (none hides it).
 */
class ToolbarModel(private val launcher: LauncherContext) {

    private val title = MutableLiveData<CharSequence?>()
    private val searchVisible = MutableLiveData<Boolean>()
    private val displayHomeAsUp = MutableLiveData<Boolean>()
    private val fabIcon = MutableLiveData<ViewHolderData?>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        launcher.screenManager.addChangeListener { screen -> update(screen) }
        // If a page already shows, the toolbar is filled now instead of waiting for the next
        // change.
        launcher.screenManager.currentScreen()?.let { update(it) }
    }

    // A page may tell of its new state from the thread that built its rows; the toolbar changes on
    // the main thread.
    private fun update(screen: BaseScreen) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted update is dropped if another screen has replaced this one in the
            // meantime, so a late post cannot overwrite newer state.
            mainHandler.post { if (launcher.screenManager.currentScreen() === screen) update(screen) }
            return
        }
        // A null summary becomes an empty string, so the title is null only until the first
        // screen; the presenter's isDisplayed depends on that.
        title.value = screen.getSummary() ?: ""
        val picker = screen is BaseItemInfoScreen
        // Search visibility and the up button are assigned only when they change, so observers are
        // not woken with the same value; the title and icon are always set.
        if (searchVisible.value != !picker) searchVisible.value = !picker
        if (displayHomeAsUp.value != picker) displayHomeAsUp.value = picker
        fabIcon.value = screen.getViewHolder()
    }

    /**
     * The page editing [item]'s icon tells of the item, when shown and after each icon picked: the
     * header reads the shown page of [host] again (its title names the item).
     */
    fun onItemsLoaded(item: app.purchase.Item, host: LauncherContext) {
        // The item is not read. The header is rebuilt from host's current screen, which may differ
        // from this model's launcher.
        host.screenManager.currentScreen()?.let { update(it) }
    }

    /** Shows the shown page's floating button again ("/ibims1toolbar"). */
    fun refreshFab() {
        launcher.screenManager.currentScreen()?.let { fabIcon.value = it.getViewHolder() }
    }

    /** Sets the title again from the shown page. */
    val titleUpdater = TitleUpdater()

    inner class TitleUpdater {
        fun update() {
            launcher.screenManager.currentScreen()?.let { title.value = it.getSummary() ?: "" }
        }
    }

    fun title(): LiveData<CharSequence?> = title

    fun searchVisible(): LiveData<Boolean> = searchVisible

    /** The toolbar's overlays over the list. */
    val overlays get() = this

    /** True from the search page's opening ([ToolbarPresenter.openSearch]) until the page leaves the list. */
    var searchBarVisible = false

    fun displayHomeAsUp(): LiveData<Boolean> = displayHomeAsUp

    fun fabIcon(): LiveData<ViewHolderData?> = fabIcon

    /**
     * True whenever the current page gave a view holder; a page that returns null hides the
     * button.
     */
    fun isFabVisible(): Boolean = fabIcon.value != null

    /** The button takes the toolbar's colour; its icon takes the accent. */
    fun applyFabColors(fab: FloatingActionButton, accentColor: Int, toolbarColor: Int) {
        // With no icon set, only the tint is applied.
        fabIcon.value?.iconPack(accentColor)
        ViewUtils.tintFab(toolbarColor, fab)
    }
}
