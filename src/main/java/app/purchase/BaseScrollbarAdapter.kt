package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/** A list row of one item that the section scrollbar files under [scrollItem]. */
internal open class BaseScrollbarAdapter(
    launcherContext: LauncherContext,
    viewType: Int,
    item: Item,
    scrollItem: ScrollItem = item.section
) : ReplaceableItem(launcherContext, viewType, item, SectionFactory.itemFor(item), scrollItem)
