/*
 * Title and pin state are read-only, the loaded flag writable; both icon getters may return null.
 */
package app.purchase

import android.graphics.drawable.Drawable

/** Something the lists show with a title and an icon that is loaded on demand. */
interface Displayable {
    val title: String
    var isIconLoaded: Boolean
    val isPinned: Boolean
    fun getIcon(): Drawable?
    fun loadIcon(): Drawable?
}
