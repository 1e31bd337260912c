/*
 * A card presenter that offers apps from the repository's recent section, minus hidden apps, and
 * turns an app into a SectionedItem only when it is eligible. The list is rebuilt at construction,
 * on app changes and on state types 4 and 6. The usage threshold is recomputed whenever its
 * preference changes, through the listener registered in init.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.LauncherContext
import kotlin.math.roundToInt

internal open class MostUsedAppsProvider(
        context: LauncherContext,
        hc: HomeScreen,
        private val sectionType: HsiType = HsiType.MOST_USED
)  : CardPresenter(context, hc),
        SharedPreferences.OnSharedPreferenceChangeListener {

    private val appFilter = context.dataRepository.bottomSection

    private val hiddenAppsStore = context.dataRepository.loader

    private var usageThreshold = computeUsageThreshold()

    private val appsList = ArrayList<Item>()

    init {
        reloadApps()

        context.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * An app qualifies when it is in the list, is not in the bottom section, and either ranks
     * within the first 8 minus hidden-count slots or exceeds the threshold. For example, with 3
     * hidden apps, indices 0 to 4 qualify regardless of usage.
     */
    private fun isEligible(app: Item, i: Int) =
            i >= 0 && !appFilter.containsItem(app) && (
                    i < 8 - hiddenAppsStore.getItems().size || app.usageCount > usageThreshold)

    /**
     * The threshold is 7% of the stored high-usage count, rounded, so 200 gives 14. With no stored
     * value, Int.MAX_VALUE times 0.07f gives a huge threshold, so only rank admits apps.
     */
    private fun computeUsageThreshold(): Int =
        getContext().prefs.getInt(KEY_HIGH_USAGE_COUNT, Int.MAX_VALUE)
                .times(0.07f)
                .roundToInt()

    /** The apps in the order they are offered: the most-used feed's. */
    protected open fun loadApps(): List<Item> = getContext().dataRepository.recentSection.getItems()

    protected fun reloadApps() {
        appsList.clear()
        appsList.addAll(loadApps())
        // Hidden apps are removed after loading, so the indices createItem uses skip them.
        appsList.removeAll(hiddenAppsStore.getItems())
    }

    override fun onAppsChanged(list: List<Item>) {
        reloadApps()
    }

    override fun createItem(app: Item): SectionedItem? {
        // An app missing from the list gives -1, which isEligible rejects.
        val indexOf = appsList.indexOf(app)

        return if (isEligible(app, indexOf)) {
            SectionedItem(
                    getContext(),
                    0,
                    sectionType,
                    indexOf,
                    app
            )
        } else {
            null
        }
    }

    override fun getApps(): List<Item> {
        return appsList
    }

    fun getUsageThreshold(): Int {
        return usageThreshold
    }

    override fun onStateChanged(type: Int) {
        if (type == 6 || type == 4) {
            reloadApps()
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == KEY_HIGH_USAGE_COUNT) {
            usageThreshold = computeUsageThreshold()
        }
    }

    companion object {

        private const val KEY_HIGH_USAGE_COUNT = "dralalio.launcher.key.HIGH_USAGE_COUNT_v2"

    }

}
