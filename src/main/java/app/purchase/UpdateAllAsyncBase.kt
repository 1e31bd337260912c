package app.purchase

import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// The source is the page's type (PreferenceSurface, the list's ScreenType). The parent defaults to
// none: no BasePreference page is shown for it to open over, and a page without a parent asks the
// list's root (BasePreference.isVisibleInParent).
abstract class UpdateAllAsyncBase(
    launcherContext: LauncherContext, itemSource: PreferenceSurface, integers: Array<Int> = arrayOf(),
    prefs: BasePreference? = null)
    : AbstractDataSourceSync(launcherContext, itemSource, integers, prefs) {

    private var job :Job? = null

    final override fun valueCahnged(): Boolean {
        // Each change cancels the previous run, so only the latest update reaches performSync.
        job?.cancel()

        job = host.launch {
            updateList()

            // A run cancelled during updateList skips syncing and leaves job pointing at its
            // replacement.
            if (!isActive) return@launch

            performSync()

            job = null
        }

        return false
    }

    abstract suspend fun updateList()

    override fun onStart() {
        super.onStart()
        if (isHiddenByDefault) {
            valueCahnged()
        }
    }

    protected fun cancelJob() {
        job?.cancel()
        job = null
    }

    override fun onStop() {
        super.onStop()
        // Hidden-by-default sources keep their job running after stop.
        if (!isHiddenByDefault) {
            cancelJob()
        }
    }
}
