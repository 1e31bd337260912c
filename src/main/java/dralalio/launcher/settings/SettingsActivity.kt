/*
 * Hosts the settings pages in one container and shows whichever page event the SettingsViewModel
 * holds. onCreate builds the root screen and dispatches a first event only once, and the LiveData
 * observer turns every later event into a page through showPage. Pages reach back through
 * SettingsViewModelOwner, and recreate goes through the same model, so every page change takes one
 * path. The root item is detached in onDestroy.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.purchase.RootSettingsScreen
import app.purchase.SettingsScreen
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.ui.DialogHostActivity
import de.Maxr1998.modernpreferences.PreferenceScreen

/**
 * The settings window that back on the home page opens: the pages that [RootSettingsScreen] builds
 * from its sections, one [SettingsScreen] at a time; a sub-screen opens as a new page over its
 * parent and back returns to the parent.
 */
class SettingsActivity : DialogHostActivity(), SettingsViewModelOwner, SettingsNavigator {

    override lateinit var container: ViewGroup
        private set

    override val dialogHistory: DialogDestination
        get() = DialogDestination.SETTINGS

    override lateinit var viewModel: SettingsViewModel
        private set

    /**
     * The activity is its own navigator, so a page's recreate request ends up in the view model.
     */
    override val navigator: SettingsNavigator
        get() = this

    lateinit var rootPrefItem: RootSettingsScreen
        private set

    /** The page now on screen. */
    var currentPage: SettingsScreen? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        container = findViewById(R.id.settings_container)
        // The model outlives a configuration change, so after a rotation it still holds the last
        // page event and the null check below skips the first dispatch.
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)

        rootPrefItem = RootSettingsScreen(launcherContext)
        val root = rootPrefItem.buildScreen().currentScreen
        // LiveData hands its latest value to a new observer once the activity is started, which is
        // how a recreated window shows the page it had.
        viewModel.currentPage.observe(this, Observer { showPage(it) })
        if (viewModel.currentPage.value == null) {
            var event = SettingsScreen.ChildEvent(rootPrefItem, root)
            // Opened at a page (the clock's settings): each key names a sub-screen of the one before.
            for (key in intent.getStringArrayExtra(EXTRA_PAGE).orEmpty()) {
                // A key with no matching child stops the walk, so the window opens at the deepest
                // page found; with no extra at all the root is shown.
                val node = event.node.findChildByKey(key) ?: break
                val screen = event.child.get(key) as? PreferenceScreen ?: break
                event = SettingsScreen.ChildEvent(node, screen, event)
            }
            viewModel.dispatch(event)
        }
    }

    private fun showPage(event: SettingsScreen.ChildEvent) {
        currentPage?.animateOut()
        currentPage = event.node.createItem(this, event).also { it.animateIn() }
    }

    override fun recreate(event: SettingsScreen.ChildEvent) {
        viewModel.dispatch(event)
    }

    override fun consumesBackPress(): Boolean = currentPage?.onBackPressed() ?: false

    override fun onDestroy() {
        super.onDestroy()
        // The sections listen to the preferences until they are detached.
        rootPrefItem.detach()
    }

    companion object {
        /** The keys of the sub-screens, one inside the other, that the window opens at. */
        const val EXTRA_PAGE = "dralalio.launcher.settings.PAGE"
    }
}
