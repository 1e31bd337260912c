package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageManager(private val launcher: ServiceContainer) : BaseItem(9), HomeCommandDispatcher.HomeListener {
	companion object

	override fun onTouchBlockedChanged() {

	}

	override fun onListsChanged(lists: List<Item>, list: List<Item>, screenshotDontCapture: List<Item>) {

	}

	init {
		launcher.homeScreen.iconPack.addListener(this)
		launcher.dataRepository.register(this)
	}

	private var lastUpdateTime = 0L

	fun updateMostUsedApps() {
		// The time is stamped before the async load starts, so scrolls during a running refresh do
		// not start another.
		lastUpdateTime = System.currentTimeMillis()
		launcher.launch {
			val ranker = AppUsageRanker(launcher)
			// Ranking runs on Dispatchers.Default; the prefs and store writes then resume in the
			// launch context.
			val output = withContext(Dispatchers.Default) { ranker.loadMostUsedApps() }
			val editor: SharedPreferences.Editor = launcher.prefs.edit()
			editor.putInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", output.scaledTotal)
			editor.apply()
			launcher.dataRepository.usageStore.setMostUsedApps(output.apps)
			launcher.dataRepository.flush()
		}
	}

	override fun onItemInserted(index: Int, item: Item) {
		super.onItemInserted(index, item)
		// Inserts refresh immediately and ignore the two-hour limit.
		updateMostUsedApps()
	}

	override fun onScrolled(time: Long) {
		// Refresh at most every two hours
		if (time - lastUpdateTime >= 2 * 60 * 60 * 1000) {
			updateMostUsedApps()
		}
	}
}
