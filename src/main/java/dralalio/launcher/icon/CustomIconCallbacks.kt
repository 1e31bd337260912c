package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * Lets icon items reach the screen's drawable cache, loader and selection handler.
 */
interface CustomIconCallbacks {
    /**
     * Returns null when nothing is cached for that position.
     */
    fun getCachedDrawable(position: Int): Drawable?
    fun cacheDrawable(position: Int, drawable: Drawable)
    fun selectIcon(icon: IconResource)
    /** The row of [icon] was recycled: its cached drawable is dropped. */
    fun releaseItem(icon: IconResource)
    val iconLoader: ResourceIconPack
}
