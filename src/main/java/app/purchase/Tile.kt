/*
 * Base for list tiles whose identity is an id, by default taken from Ids.nextId(), and whose state
 * is a bit field of active and selected flags. bindView shows the holder's view only while the
 * tile is active and then delegates to onBind; setScrollbarMode and tryActivate change whether it
 * is active. Equality, hashing and isSameItem use only the id, while isContentSame compares flags
 * and span count, so a list can tell a moved tile from a changed one.
 */
package app.purchase

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.sesame.SesameActionConfigInfo

abstract class Tile(
    protected val launcher: LauncherContext,
    private val spanCount: Int,
    private val itemId: Long = Ids.nextId()
) {

    private var index: Int = 0

    protected val context: Context = launcher.context

    protected val state: ScreenManager = launcher.screenManager

    /**
     * Starts active and unselected. Example: with flags 3 (both bits set), setActive(false) gives
     * 3 and ~1 = 2, which leaves the selection intact.
     */
    private var flags = FLAG_ACTIVE

    protected abstract fun onBind(item: ListItem)

    open fun getScrollbarMode(): ScrollItem = ScrollItem.default

    open fun isActive(): Boolean = (getFlags() and FLAG_ACTIVE) == FLAG_ACTIVE

    open fun setActive(active: Boolean) {
        // Reads and writes go through the open getFlags/setFlags, so a subclass that overrides
        // them changes where this bit is stored.
        setFlags(if (active) getFlags() or FLAG_ACTIVE else getFlags() and (FLAG_ACTIVE.inv()))
    }

    open fun isSameItem(item: Tile): Boolean = itemId == item.itemId

    open fun onViewAttached(holder: ListItem, view: View) {}

    open fun isContentSame(item: Tile): Boolean =
        item.getFlags() == this.getFlags() && item.spanCount == this.spanCount

    open fun onLongPress(holder: ListItem, view: View): Boolean {
        // Only wrapper tiles offer a popup; every other tile reports the press as not handled.
        if (this is WrapperItem) {
            // A wrapper that wraps no item (WrapperItem.item is null) has no popup to show.
            val item = item ?: return false
            if (item is SesameActionConfigInfo) {
                if (!MediaSupport.instance.isEnabled) {
                    return false
                }
            }
            ItemPopup.show(launcher, holder.itemView, item)
            return true
        }
        return false
    }

    fun bindView(holder: ListItem) {
        holder.itemView.let {
            val active = isActive()
            // Visibility is written only when it differs. Inactive tiles use INVISIBLE, so they
            // keep their layout space, and they are not bound.
            if (active != (it.visibility == View.VISIBLE)) {
                it.visibility = if (active) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
            if (active) {
                onBind(holder)
            }
        }
    }

    open fun onMoved(old: Int, new: Int) {
        state.scrollTo(new)
    }

    fun setScrollbarMode(mode: ScrollItem) {
        // A tile is active only under the scrollbar mode it reports, so calling this on each tile
        // switches which set of tiles is visible.
        setActive(getScrollbarMode() == mode)
    }

    fun getItemId(): Long {
        return itemId
    }

    open fun getFlags(): Int {
        return flags
    }

    open fun setFlags(flags: Int) {
        this.flags = flags
    }

    /**
     * Returns true only when this call moved the tile from inactive to active.
     */
    fun tryActivate(): Boolean {
        if (isActive()) {
            return false
        }
        setActive(true)
        return true
    }

    fun getSpanCount(): Int {
        return spanCount
    }

    fun setSelected(selected: Boolean) {
        setFlags(if (selected) getFlags() or FLAG_SELECTED else getFlags() and (FLAG_SELECTED.inv()))
    }

    open fun getIndex(): Int {
        return index
    }

    protected open fun setIndex(index: Int) {
        this.index = index
    }

    override fun hashCode(): Int {
        return (itemId.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Tile) {
            return false
        }
        return itemId == other.itemId
    }

    override fun toString(): String {
        return "BTTD(Ow7v2ymkY/E=${spanCount}, JAM=${itemId})"
    }

    companion object {
        const val FLAG_ACTIVE = 1
        const val FLAG_SELECTED = 2
    }

}
