/*
 * Selection screen for MEDIA items, seeded with the pinned section's items. Its initial load sends
 * LAUNCH_SETTINGS and reports success. Candidates come from lifecycleHelper's active items whose
 * flags have bit 0x10 set, regardless of the passed list. The chosen items replace the pinned
 * section, and then the home screen reloads.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import app.purchase.HostScreen as SectionType // the picker's kind
import app.purchase.Item as ActionItem // the picked items (not the popup rows' ActionItem)

class MediaPanel(launcher: LauncherContext) : SelectItemInfoScreen(
    launcher,
    SectionType.MEDIA,
    launcher.dataRepository.pinnedSection.getItems(),
    true
) {

    override fun tryInitialLoad(): Boolean {
        val dispatcher = hostContext.platform.resultHolder
        dispatcher.sendCommand(HomeCommand.LAUNCH_SETTINGS)
        return true
    }

    override fun sortAndLimitItems(itemList: List<ActionItem>): List<ActionItem> {
        val repository = hostContext.lifecycleHelper
        return repository.getActiveItems().filter {
            (it.getFlags() and 0x10L) == 16L
        }
    }

    override fun updateItemList(itemList: List<ActionItem>) {
        hostContext.dataRepository.pinnedSection.replaceAll(itemList)
        hostContext.homeScreen.reload()
    }
}
