/*
 * Tracks status and navigation bar visibility from system UI flags and passes changes on to
 * listeners. onVisibilityChanged updates both flags, and notifies only when something changed and
 * notify is true. update always notifies with the current state. Both bars start visible.
 * hideStatusBar is a separate setting the page makes, and flag changes never touch it.
 */
package common

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets

/**
 * The state of the status and navigation bars over an immersive window: which are shown, and whether the
 * status bar may be hidden at all (not where a display cutout would leave a black band).
 */
class SystemBars(private val window: Window?) {

    data class Change(val statusBarVisible: Boolean, val navigationBarVisible: Boolean)

    interface Listener {
        fun onSystemBarsChanged(change: Change)
    }

    /**
     * addListener keeps this list free of duplicates.
     */
    private val listeners = ArrayList<Listener>()

    var statusBarVisible = true
        private set
    var navigationBarVisible = true
        private set

    /** Whether the page shown lets the status bar hide (the home page does, while it shows). */
    var hideStatusBar = false
        private set

    fun setHideStatusBar(hide: Boolean) {
        hideStatusBar = hide
    }

    /** Lets the listeners (the window) apply the bars again. */
    fun update() {
        val change = Change(statusBarVisible, navigationBarVisible)
        // The loop runs over a copy, so a listener may add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (listener in ArrayList(listeners)) listener.onSystemBarsChanged(change)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Hiding the status bar on a window with a cutout at the top would only show a black strip. */
    fun canHideStatusBar(): Boolean {
        // Display cutouts exist only from API 28, so older devices can always hide the bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        // Before the view is attached, rootWindowInsets is null and hiding is allowed.
        val insets: WindowInsets = window?.decorView?.rootWindowInsets ?: return true
        val cutout = insets.displayCutout ?: return true
        // A cutout that is not at the top, such as on a side in landscape, leaves safeInsetTop at
        // 0 and still allows hiding.
        return cutout.safeInsetTop == 0
    }

    /**
     * Called with the window's system UI flags whenever they change. Listeners hear only of changes the
     * window did not ask for itself (notify false), such as the user swiping a hidden bar back in.
     */
    @Suppress("DEPRECATION")
    fun onVisibilityChanged(flags: Int, notify: Boolean = true) {
        // A set flag means the bar is hidden. Flags with only SYSTEM_UI_FLAG_FULLSCREEN give
        // status false and navigation true.
        val status = flags and View.SYSTEM_UI_FLAG_FULLSCREEN == 0
        val navigation = flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0
        if (status == statusBarVisible && navigation == navigationBarVisible) return
        statusBarVisible = status
        navigationBarVisible = navigation
        // The state is stored even when notify is false, so a later identical change is not
        // reported.
        if (!notify) return
        val change = Change(status, navigation)
        for (listener in ArrayList(listeners)) listener.onSystemBarsChanged(change)
    }
}
