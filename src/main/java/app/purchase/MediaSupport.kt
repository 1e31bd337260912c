/*
 * Holds the launcher-wide preview mode switch and the feature checks derived from it and from the
 * SDK level.
 */
package app.purchase

import android.os.Build

/**
 * The launcher's preview (demo) mode, used for store screenshots: the clock shows fixed placeholder
 * times and long presses open nothing. Off unless switched on.
 */
object MediaSupport {
    /**
     * Returns the object itself, for callers written against an instance.
     */
    val instance: MediaSupport get() = this

    val preview = Preview()

    /** Long-press menus and popups work only outside preview mode. */
    val isEnabled: Boolean get() = !preview.isActive

    fun isAvailable(): Boolean = isEnabled

    /** The platform can snooze notifications and tell why one was removed (Android 8). */
    val isSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Preview mode batches low-priority notifications in a window seconds away, to show it. */
    val usesShortWindow: Boolean get() = preview.isActive

    class Preview {
        @Volatile
        var isActive = false

        val isShowingPlaceholder: Boolean get() = isActive
        val isShowingDatePlaceholder: Boolean get() = isActive
    }
}
