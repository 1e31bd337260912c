/*
 * Handles the home activity's lifecycle callbacks and its navigation keys. onCreate binds the
 * command bus to the activity and may start the setup wizard; start, stop and destroy only toggle
 * a flag. The home button and back both go through closeSearch, which clears the search field,
 * hides the keyboard and tells the toolbar presenter to leave search pages. Small inner classes
 * each expose one action that the command bus calls: the Pro screen, the pending scroll and the
 * wallpaper tap.
 */
package common

import android.app.Dialog
import android.app.WallpaperManager
import android.graphics.Point
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.BaseItemInfoScreen
import app.purchase.SetupWizardViewModel
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollbarStatePresenter
import dralalio.launcher.ui.HomeActivity

/**
 * What the home window does on its lifecycle and on the user's navigation keys: the home button brings the
 * home page back (search closed, list at the top), and back closes an open search.
 */
class HomeController(private val activity: HomeActivity, private val launcher: LauncherContext) {

    /**
     * Only the lifecycle callbacks write this flag; it is true between onStart and onStop.
     */
    private var started = false

    /** The Pro screen, opened where a free user meets a Pro-only control (HomeCommand.LAUNCH_PRO_UPGRADE). */
    val historyShown = ProUpgrade()

    /** The list's pending item (ScrollbarPresenter.scrollToPending), scrolled to on HomeCommand.SCROLL_TO_ITEM_INFO. */
    val itemInfo = ItemInfo()

    /** The window Sesame's integration question shows in (HomeCommand.LAUNCH_SESAME_DIALOG). */
    val sesameDialog: Dialog get() = Dialog(activity)

    /** Hands taps on the bare wallpaper to the live wallpaper (HomeCommand.TAP_ON_WALLPAPER). */
    val wallpaperController = WallpaperController()

    inner class ProUpgrade {
        // Opens the Pro screen with the activity's root view as its anchor.
        fun launchProUpgrade() = launcher.storage.openProActivity(activity.rootView)
    }

    inner class ItemInfo {
        /**
         * Clears the pending scroll held for the given presenter's scrollbar.
         */
        fun showItemInfo(presenter: ScrollbarStatePresenter) = launcher.scrollbarPresenter().clearPendingScroll(presenter.scrollbar)
    }

    inner class WallpaperController {
        /**
         * Forwards the tap position to the live wallpaper as COMMAND_TAP, with z set to 0 and no
         * extras.
         */
        fun onWallpaperTap(token: IBinder, point: Point) = activity.getSystemService(WallpaperManager::class.java)
            .sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)
    }

    /** The home widget's model: the window shows the widget again when its size changes. */
    val widgetManager get() = launcher.widgets

    /** Runs the home command bus's commands on this window while it lives. */
    fun onCreate() {
        // From here on, the command bus sends its commands to this activity.
        launcher.platform.resultHolder.bindActivity(activity)
        // A fresh install has no boot state yet: the setup wizard shows over the home page until it
        // completes. A home window made again while the wizard shows keeps that wizard.
        if (launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 0 &&
            launcher.dialogManager.currentDialog !is SetupWizardViewModel) {
            // The wizard is only constructed here; this controller keeps no reference to it.
            SetupWizardViewModel(launcher, false)
        }
    }

    fun onStart() {
        started = true
    }

    fun onStop() {
        started = false
    }

    fun onDestroy() {
        started = false
    }

    /**
     * The home button. Pressed while the home window is already shown, it returns to the top of the home
     * page; otherwise the window is just being brought back and stays as the user left it.
     */
    fun onHomeIntent(activity: HomeActivity, pressedWhileShown: Boolean) {
        // Everything below is the reset. Search is closed first so the toolbar leaves the search
        // page, then the home screen is shown and the list scrolls to the top.
        if (!pressedWhileShown) return
        closeSearch()
        // Any other page of the list (the Add-shortcut list...) gives way to the home page; before the
        // list shows its first page, the start is still loading that page.
        if (launcher.screenManager.isRootVisible) launcher.screenManager.show(launcher.homeScreen)
        // findViewById may return null; then no scroll happens.
        activity.findViewById<RecyclerView>(R.id.recycler_view)?.smoothScrollToPosition(0)
    }

    /**
     * Back and the toolbar's up button: leave a picker, an open search or the custom-icon pages; on the
     * home page itself, open the settings.
     */
    fun openSettingsOrNothing() {
        val screen = launcher.screenManager.currentScreen()
        // A picker page handles back itself: tryInitialLoad runs and nothing else happens, so
        // search and settings are left alone.
        if (screen is BaseItemInfoScreen) {
            screen.tryInitialLoad()
            return
        }
        // If the layout has no search view, back does nothing at all.
        val searchView = searchView() ?: return
        val mode = launcher.toolbarPresenter.mode()
        // Search counts as open if the field has focus or text, or the toolbar is in a custom-icon
        // mode. For example, an empty, unfocused field on the SEARCH page still opens the
        // settings.
        if (searchView.hasFocus() || searchView.query.isNotEmpty() || mode == ToolbarMode.CUSTOM_ICON || mode == ToolbarMode.CUSTOM_ICON_SEARCH) {
            closeSearch()
        } else {
            activity.openSettings()
        }
    }

    /** Clears the query, drops the keyboard and gives up the search field's focus. */
    fun closeSearch() {
        val searchView = searchView() ?: return
        // Passing false clears the text without submitting it as a query.
        searchView.setQuery("", false)
        searchView.clearFocus()
        // The keyboard call is skipped if the system returns no input method manager.
        launcher.context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(searchView.windowToken, 0)
        // Last, the presenter leaves search or custom-icon pages for the home page.
        launcher.toolbarPresenter.closeSearch()
    }

    private fun searchView(): SearchView? = activity.findViewById(R.id.toolbar_search_view)
}
