package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageManager(private val launcher: LauncherContext) : FeedListener, HomeCommandDispatcher.HomeListener {
	// The semicolon ends the declaration: without it the next line's "override" was read as the
	// companion's name, leaving onTouchBlockedChanged without its modifier.
	companion object;

	override fun onTouchBlockedChanged() {

	}

	// Only the hidden apps (feed 9) are followed.
	override fun matches(index: Int): Boolean = index == 9

	override fun onItemsChanged(lists: List<Item>, list: List<Item>, screenshotDontCapture: List<Item>) {

	}

	init {
		launcher.platform.resultHolder.addListener(this)
		launcher.dataRepository.addListener(this)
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
			launcher.dataRepository.recentSection.replaceAll(output.apps)
			// (no flush: the most-used feed saves itself and tells the home page when replaced)
		}
	}

	override fun onItemAdded(index: Int, item: Item) {
		super.onItemAdded(index, item)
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
