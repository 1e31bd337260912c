package app.purchase

/**
 * The launcher's preview (demo) mode, used for store screenshots: the clock shows fixed placeholder
 * times and long presses open nothing. Off unless switched on.
 */
object MediaSupport {
    val instance: MediaSupport get() = this

    val preview = Preview()

    /** Long-press menus and popups work only outside preview mode. */
    val isEnabled: Boolean get() = !preview.isActive

    fun isAvailable(): Boolean = isEnabled

    class Preview {
        @Volatile
        var isActive = false

        val isShowingPlaceholder: Boolean get() = isActive
        val isShowingDatePlaceholder: Boolean get() = isActive
    }
}
