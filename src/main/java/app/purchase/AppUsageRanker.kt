/*
 * Scores apps and shortcuts from the last 30 days of history and returns those that pass a usage
 * threshold, highest level first. loadMostUsedApps resets the shared cutoff and running total,
 * then passes each event to its AppUsageEntry, which adds a tracker weight to its own score and to
 * the total. It then sets each entry's level, filters and sorts the entries, removes apps already
 * in the bottom or favorites sections, and saves the levels.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

class AppUsageRanker(private val context: LauncherContext) {
    class RankedApps(val apps: List<Item>, val scaledTotal: Int)

    private val usageTracker = UsageTracker()
    private var minScore = 0f
    private var totalScore = 0f
    private var cutoffTime = 0L
    private val showMostUsed = context.prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true)

    /**
     * Fraction of the 30-day window since the cutoff: an event at the cutoff gives 0, one at the
     * current time gives 1, and one 15 days in gives 0.5.
     */
    private fun elapsedMonths(timestamp: Long): Double =
        (timestamp - cutoffTime).toDouble() / 30.0.days.inWholeMilliseconds

    /**
     * This is false for every entry when the most-used setting is off, though levels are still
     * computed and saved.
     */
    private fun isEligible(entry: AppUsageEntry): Boolean =
        showMostUsed && entry.score >= minScore && entry.useCount >= 3 && entry.app.canOpen()

    fun loadMostUsedApps(): RankedApps {
        val allApps = context.lifecycleHelper
        val db = context.database
        val items = allApps.getItems()
        val itemCount = items.size
        val usageEntries = Array(itemCount) { i -> items[i]?.let { AppUsageEntry(it) } }
        val shortcutEntries = allApps.getShortcuts().map { AppUsageEntry(it) }
        val now = System.currentTimeMillis()
        cutoffTime = now - 30.0.days.inWholeMilliseconds
        totalScore = 0f
        val events: Array<MotionEvent> = db.historyDao().eventsBetween(cutoffTime, now)
        for (event in events) {
            val anchor = event.anchor
            // Type 0 points into the app array by index, type 2 at a shortcut by its id.
            val entry = when (anchor.type) {
                0 -> {
                    // Ids past the end of the app array are skipped rather than indexed.
                    if (anchor.id < itemCount) usageEntries[anchor.id] else null
                }
                2 -> shortcutEntries
                    .find { it.app.getBinder().id == anchor.id }
                else -> null
            } ?: continue
            entry.recordUsage(event.timestamp)
        }
        val eligible = mutableListOf<AppUsageEntry>()
        // This is set only after all events are counted, since it is a share of the full total: a
        // total of 100 gives a floor of 3.5.
        minScore = 0.035f * totalScore
        usageEntries.forEach { entry ->
            if (entry != null) {
                entry.updateLevel()
                if (isEligible(entry)) {
                    eligible.add(entry)
                }
            }
        }
        for (entry in shortcutEntries) {
            entry.updateLevel()
            if (isEligible(entry)) {
                eligible.add(entry)
            }
        }
        eligible.sortWith(ScoreComparator)
        val appsList = eligible.map(AppUsageEntry::app).toMutableList()
        appsList.removeAll(context.dataRepository.bottomSection.getItemsSnapshot())
        appsList.removeAll(context.dataRepository.favoritesSection.getItemsSnapshot())
        // A failed save is only logged, and the ranking is still returned.
        try {
            db.runInTransaction { db.appDao().applyAll(usageEntries) }
            // The shortcuts' usage levels go to their table.
            db.shortcutDao().restoreItems(shortcutEntries)
        } catch (e: Exception) {
            ErrorHandler.logError(e)
        }
        return RankedApps(appsList, totalScore.toUsageLevel())
    }

    inner class AppUsageEntry(val app: Item) {
        // Earliest time at which the next use is counted again.
        private var lastUsed = 0L
        var score = 0f
            private set
        var level = 0
            private set
        var useCount = 0
            private set

        fun updateLevel() {
            level = when {
                score < 1f -> 0
                else -> score.toUsageLevel().coerceAtMost(0xFFFE)
            }
            app.setLevel(level)
        }

        fun recordUsage(timestamp: Long) {
            // A counted use blocks further counting for ten minutes after it, so uses at 0, 5 and
            // 12 minutes count twice.
            if (timestamp >= lastUsed) {
                val months = elapsedMonths(timestamp)
                val increment = usageTracker.weightFor(months).toFloat()
                score += increment
                totalScore += increment
                useCount++
                lastUsed = timestamp + 10.minutes.inWholeMilliseconds
            }
        }
    }

    companion object {
        private fun Float.toUsageLevel() = (this * 128f).toInt()
    }

    private object ScoreComparator : Comparator<AppUsageEntry> {
        /**
         * Higher levels sort first.
         */
        override fun compare(a: AppUsageEntry, b: AppUsageEntry): Int = b.level - a.level
    }
}
