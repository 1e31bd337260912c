package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * A header row is produced when the section type is not NONE, otherwise a plain item row.
 */
open class SectionedItem(launcher: LauncherContext, i: Int, private val sectionType: HeaderType, private val sectionIndex: Int,
                         item: Item, scrollItem: ScrollItem = item.getDefaultScrollItem()) :
    ReplaceableItem(launcher, i, item, if (sectionType != HeaderType.NONE) SectionFactory.headerFor(item) else SectionFactory.itemFor(item), scrollItem),
    HsiActionListener {
    override fun getSectionIndex() = sectionIndex
    override fun getSectionType() = sectionType
}
