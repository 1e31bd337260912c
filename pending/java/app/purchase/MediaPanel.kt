package app.purchase

import dralalio.launcher.core.LauncherContext

class MediaPanel(launcher: LauncherContext) : SelectItemInfoScreen(
    launcher,
    SectionType.MEDIA,
    launcher.appComponent.mediaComponent.suggestionsHeader,
    true
) {

    override fun tryInitialLoad(): Boolean {
        val dispatcher = launcherContext.launcher.homeDispatcher
        dispatcher.sendCommand(HomeCommand.LAUNCH_SETTINGS)
        return true
    }

    override fun sortAndLimitItems(itemList: List<ActionItem>): List<ActionItem> {
        val repository = launcherContext.itemRepository
        // Ignores the given list and returns every repository item with flag bit 0x10 set,
        // unsorted and unlimited.
        return repository.items.filter {
            (it.flags and 0x10L) == 16L
        }
    }

    override fun updateItemList(itemList: List<ActionItem>) {
        launcherContext.appComponent.mediaComponent.setItems(itemList)
        // Pushes the items to the media component before reloading so the home screen picks them
        // up.
        launcherContext.homeScreen.reload()
    }
}
