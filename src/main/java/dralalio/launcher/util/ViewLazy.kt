/*
 * Implements Lazy by caching the view from the first read of value; later reads skip the finder,
 * and isInitialized reports whether that first read has happened.
 */
package dralalio.launcher.util

import android.view.View

/** A view looked up on first use (after the content view is set). */
class ViewLazy<T : View>(private val finder: ActivityViewFinder, private val id: Int) : Lazy<T> {
    private var view: T? = null

    override val value: T
        get() = view ?: finder.find<T>(id).also { view = it }

    override fun isInitialized(): Boolean = view != null
}
