/*
 * A ReplaceableItem that passes the superclass SectionFactory.headerFor(item) when sectionType is
 * not NONE, or itemFor(item) otherwise, and returns its stored section index and type.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

open class SectionedItem(launcher: LauncherContext, i: Int, private val sectionType: HsiType, private val sectionIndex: Int,
                         item: Item, scrollItem: ScrollItem = item.section) :
    ReplaceableItem(launcher, i, item, if (sectionType != HsiType.NONE) SectionFactory.headerFor(item) else SectionFactory.itemFor(item), scrollItem),
    HsiActionListener {
    override fun getSectionIndex() = sectionIndex
    override fun getSectionType() = sectionType
}
