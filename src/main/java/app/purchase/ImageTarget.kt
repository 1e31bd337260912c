/*
 * onLoaded takes an icon already in hand, setImage one from a background load, and setJob hands
 * over that load so a rebind can cancel it.
 */
package app.purchase

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * A view slot an item's icon is loaded into. It keeps the running load so that rebinding the slot
 * cancels a load meant for the previous item.
 */
interface ImageTarget {
    /** The icon was already loaded: shown at once. */
    fun onLoaded(icon: Drawable?)

    /** The icon arrived from a background load. */
    fun setImage(icon: Drawable?)

    fun setJob(job: Job)
}
