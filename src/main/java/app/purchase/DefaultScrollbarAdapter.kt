/*
 * Passes everything to BaseScrollbarAdapter, defaulting the scroll item to the item's own section.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

internal open class DefaultScrollbarAdapter(
    launcherContext: LauncherContext,
    position: Int,
    item: Item,
    scrollItem: ScrollItem = item.section
) : BaseScrollbarAdapter(launcherContext, position, item, scrollItem = scrollItem)
