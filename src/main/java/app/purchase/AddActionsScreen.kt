/*
 * Selection screen over the repository's items for one shortcut. The repository is overwritten
 * with the selection after a successful initial load, or with a new list before the load is
 * retried. The header comes from the shortcut's intent.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.sesame.SesameEditActionInfo
import dralalio.launcher.shortcut.ShortcutInfo2

class AddActionsScreen(
	launcherContext: LauncherContext,
	private val shortcut: Item,
	private val repository: FeedData,
	) : SelectItemInfoScreen(launcherContext, HostScreen.ADD_ACTIONS, repository.getItems(), true) {

	/**
	 * Neither the shortcut itself nor a folder shortcut can be chosen.
	 */
	override fun isSelectable(item: Item) = item != shortcut && (item !is ShortcutInfo2 || !item.isFolder())

	override fun tryInitialLoad() = if (super.tryInitialLoad()) {
		repository.replaceAll(selectedItems)
		true } else false

	override fun updateItemList(list: List<Item>) {
		repository.replaceAll(list)
		tryInitialLoad()
	}

	/**
	 * Without an intent for the shortcut's settings, there is no header.
	 */
	override fun createExtraHeader() = hostContext.shortcutManager.createIntent(shortcut.getSettings())
		?.let { intent -> SesameEditActionInfo(hostContext, intent) }

}
