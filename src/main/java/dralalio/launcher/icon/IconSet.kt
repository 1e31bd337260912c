package dralalio.launcher.icon

import android.graphics.drawable.Drawable

sealed class IconSet {
    abstract val title: String?
}

/** One item takes its icon from the pack [packageName] instead of the launcher's pack. */
class IconPackOverride(val packageName: String) : IconSet() {
    override val title: String? get() = null
}

/** One item shows [icon], picked from a pack's icon list and already loaded as [drawable]. */
class DrawableOverride(val icon: IconResource, private val drawable: Drawable) : IconSet() {
    override val title: String? get() = icon.name

    fun getDrawable(): Drawable = drawable
}

/** One item keeps its app's own icon whatever pack the launcher uses. */
object NoPackOverride : IconSet() {
    override val title: String? get() = null
}
