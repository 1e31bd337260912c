/*
 * Reserves vertical space of a set height in a list, resizing the holder view on bind only when
 * its height differs. Selection changes are ignored, and content equality means base equality plus
 * a matching height.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.ViewUtils
import java.util.Objects

internal open class SpacerItem(context: LauncherContext,
                               type: Int,
                               id: Long,
                               private val height: Int) :
    BaseItem(context,
        type,
        id), HsiActionListener {
    /**
     * This secondary constructor uses type 1 and a fresh id from Ids.nextId.
     */
    constructor(context: LauncherContext, height: Int) : this(context, 1, Ids.nextId(), height)

    override fun getType(): HsiType = HsiType.PADDING_TOP
    override val position: Int = 0
    override fun setSelectable(selectable: Boolean) {}
    override fun isSelectable() = super.isSelectable()
    override fun getScrollItem() = ScrollItem.create()

    override fun isContentSame(item: BaseItem) = equals(item)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpacerItem) return false
        if (!super.equals(other)) return false
        return height == other.height
    }

    /**
     * The hash uses height only; equal spacers always share a height, so this stays consistent
     * with equals.
     */
    override fun hashCode(): Int = Objects.hash(height)

    override fun bind(holder: ListItem) {
        if (holder.view.height != height)
            ViewUtils.setViewHeight(holder.view, height)
    }

    override fun toString(): String = "HQbuyBSzdNwcUg"
}
