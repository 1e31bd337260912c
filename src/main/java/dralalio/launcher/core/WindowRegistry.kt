/*
 * Holds home windows through weak references, so a destroyed activity that is still registered can
 * be collected. The current window likewise reads as null once its activity is gone.
 */
package dralalio.launcher.core

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The launcher's windows while they live (HomeActivity registers itself on create) and the one that is
 * resumed: [markCurrent] marks the window registered last as resumed, [setCurrent] sets or clears it.
 */
class WindowRegistry {
    private val windows = mutableListOf<WeakReference<Activity>>()
    private var current: WeakReference<Activity>? = null

    /** The resumed window, if any. */
    val currentWindow: Activity? get() = current?.get()

    /** An [exclusive] window replaces those registered before it. */
    fun register(activity: Activity, exclusive: Boolean) {
        if (exclusive) windows.clear()
        windows.add(WeakReference(activity))
    }

    fun unregister(activity: Activity) {
        // Also drops entries whose activity has already been collected.
        windows.removeAll { it.get() == null || it.get() === activity }
        if (currentWindow === activity) current = null
    }

    fun setCurrent(activity: Activity?) {
        current = activity?.let { WeakReference(it) }
    }

    /**
     * When nothing is registered, or the last window has been collected, this clears the current
     * window.
     */
    fun markCurrent() = setCurrent(windows.lastOrNull()?.get())
}
