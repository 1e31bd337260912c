/*
 * Robolectric tests of the first start on a fresh install: the wizard's intro, its favorites
 * picker, the confirm dialogs for no picks or too many, and the home page afterwards. Each test
 * registers packages, starts HomeActivity and drives it by clicking real views. After each step it
 * runs the main looper with settle() or waitFor(), because the work hops between background
 * threads and the main thread. acceptIntro() must come before tapApp() and fab(), because the
 * picker exists only once the terms are accepted.
 */
package dralalio.launcher.wizard

import dralalio.launcher.applist.TestApps
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AddToFavoritesAction
import app.purchase.AppHolder
import app.purchase.AppItem
import app.purchase.SelectableItem
import app.purchase.SetupWizardViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.ui.FirstStartDialog
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.toolbarTexts
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A fresh install: the setup wizard on the first home start, its favorites picker, then the home page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupWizardTest {
    private val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    private val launcher: LauncherContext by lazy { LauncherApplication.obtainAppComponent(app) }
    /**
     * Every controller from startHome() is kept here, the second start included, so tearDown() can
     * close each one.
     */
    private val started = mutableListOf<ActivityController<HomeActivity>>()

    @After
    fun tearDown() {
        // This is the lifecycle order the framework uses: pause, then stop, then destroy.
        started.forEach { it.pause().stop().destroy() }
        app.onTerminate()
    }

    /** Installs a package with one MAIN/LAUNCHER activity and lists it in LauncherApps. */
    private fun registerApp(pkg: String) {
        TestApps.register(app, pkg, pkg)
    }

    private fun startHome(): HomeActivity {
        // setPackage keeps the home intent aimed at this launcher.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible()
        started += controller
        settle()
        return controller.get()
    }

    /**
     * Runs the main-looper tasks that fall due within three seconds of simulated time, moving the
     * clock forward.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /** Runs the main looper until [done] holds (the tasks hop between the IO pool and main). */
    private fun waitFor(done: () -> Boolean) {
        // At most 200 rounds; with 50 ms of real sleep in each, that is about 10 s of wall time
        // plus the looper work before it fails.
        repeat(200) {
            settle()
            if (done()) return
            // A real sleep lets background threads make progress, which idling the looper does
            // not.
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun list(activity: HomeActivity): RecyclerView = activity.findViewById<RecyclerView>(R.id.recycler_view).apply {
        // An exact 1080 by 4000 pass makes the RecyclerView lay out its rows, so view holders
        // exist for tapApp() and the row checks; a row that is not laid out has no holder.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    /** Passes the wizard's intro: waits for the apps to load, accepts the terms, and returns the favorites picker. */
    private fun acceptIntro(activity: HomeActivity, apps: Int): AddToFavoritesAction {
        // Throws ClassCastException if the wizard is not the current dialog.
        val wizard = launcher.dialogManager.currentDialog as SetupWizardViewModel
        assertTrue(activity.presenter is FirstStartDialog)
        // The apps are loaded and the home page is up behind the wizard by the time its terms show.
        waitFor { wizard.getReady().value == true && launcher.screenManager.currentScreen() === launcher.homeScreen }
        assertEquals(1f, wizard.getProgress().value)
        // The home list's first-start state shows the same progress, and the terms.
        assertEquals(1f, launcher.firstStartDialog.progress)
        assertTrue(launcher.progressDialog.isVisible && launcher.termsView.termsShown && launcher.firstStartDialog.termsAnimating)
        // Accepting the terms with the positive button opens the picker.
        activity.findViewById<View>(R.id.button_positive).performClick()
        // Every app once, and up to eight of them again as suggestions.
        waitFor { (launcher.screenManager.currentScreen() as? AddToFavoritesAction)?.hsiList()?.count { it is SelectableItem } == apps + minOf(apps, 8) }
        return launcher.screenManager.currentScreen() as AddToFavoritesAction
    }

    /** Taps the picker's row of [pkg] in the list: the first one, under the suggestions. */
    private fun tapApp(activity: HomeActivity, picker: AddToFavoritesAction, pkg: String) {
        // The index into hsiList() is used as the adapter position, so both must list the rows in
        // the same order. Rows already selected are skipped. A package with no row gives -1, and
        // the !! below then fails.
        val index = picker.hsiList().indexOfFirst { it is SelectableItem && !it.isSelected && (it.item as AppItem).componentName().packageName == pkg }
        list(activity).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Waits until the picker counts the app as selected, so the next tap sees the updated
        // rows.
        waitFor { picker.selectedItems.any { (it as AppItem).componentName().packageName == pkg } }
    }

    private fun shown(activity: HomeActivity, text: String): View {
        // Searches depth-first, taking children in order; a view that is not VISIBLE hides its
        // whole subtree, so text in a hidden dialog or page is not found.
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is android.widget.TextView && view.text.toString() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Fails with a NullPointerException when no visible TextView carries the text.
        return find(activity.container)!!
    }

    private fun fab(activity: HomeActivity) {
        // The large button confirms the picker's choice, and settle() lets the dialog or screen
        // change that follows run.
        activity.findViewById<FloatingActionButton>(R.id.large_fab).performClick()
        settle()
    }

    @Test
    fun firstStartShowsTheWizardThenTheChosenFavoritesOnHomeAndNotAgain() {
        listOf("com.example.mail", "com.example.maps", "com.example.notes").forEach(::registerApp)
        val activity = startHome()
        assertTrue(launcher.dialogManager.currentDialog is SetupWizardViewModel)
        assertNotNull(activity.findViewById(R.id.logo))

        val picker = acceptIntro(activity, 3)
        // First start put every launcher activity in the database, with ids 1, 2, 3.
        val stored = offMain { launcher.database.appDao().allEntries.toList() }
        assertEquals(setOf("com.example.mail", "com.example.maps", "com.example.notes"), stored.map { it.packageName }.toSet())
        assertEquals(setOf(1, 2, 3), stored.map { it.id }.toSet())
        // The intro dialog is gone; the back key does not leave the picker's wizard.
        assertEquals(null, launcher.dialogManager.currentDialog)

        // Maps is picked before mail, the reverse of the order they were registered, so the order
        // checks below prove that the selection order is kept.
        tapApp(activity, picker, "com.example.maps")
        tapApp(activity, picker, "com.example.mail")
        // The toolbar shows the picker's own summary, and no window label.
        waitFor { toolbarTexts(activity) == listOf(picker.getSelectionSummary().toString()) }
        fab(activity)

        assertSame(launcher.homeScreen, launcher.screenManager.currentScreen())
        assertEquals(listOf("com.example.maps", "com.example.mail"),
            launcher.dataRepository.favoritesSection.getItems().map { (it as AppItem).componentName().packageName })
        // The home page shows them, in that order.
        val rows = list(activity).let { l -> (0 until l.childCount).map { l.getChildViewHolder(l.getChildAt(it)) } }
        assertEquals(listOf("com.example.maps", "com.example.mail"),
            rows.filterIsInstance<AppHolder>().map { (it.item as AppItem).componentName().packageName })
        // The second test reads 0 here until the wizard finishes.
        assertEquals(1, launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        // The wizard's page keeps the count picked.
        assertEquals(2, launcher.itemManager.selectedItemCount)
        assertFalse(launcher.firstStartDialog.termsAnimating)
        // These rows are written in the background, so this polls until two are stored, the same
        // count as the favorites picked.
        waitFor { offMain { launcher.database.settingsDao().getSpansOfType(0).size } == 2 }

        // The next start goes straight to the home page.
        val again = startHome()
        assertFalse(launcher.dialogManager.currentDialog is SetupWizardViewModel)
        assertFalse(again.presenter is FirstStartDialog)
        assertSame(launcher.homeScreen, launcher.screenManager.currentScreen())
    }

    @Test
    fun confirmingNoFavoritesOrMoreThanEightAsksFirst() {
        // Nine apps: selecting all of them is one more than eight, which brings up the too-many
        // dialog.
        val packages = (1..9).map { "com.example.app$it" }
        packages.forEach(::registerApp)
        val activity = startHome()
        val picker = acceptIntro(activity, 9)

        // None chosen: the dialog explains favorites; "Add favorites" goes back to the picker ("Later" would finish with none).
        fab(activity)
        // Confirming with nothing picked opens a ConfirmDialog instead of finishing.
        val none = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.dialog_no_favorites_title), none.title.toString())
        assertEquals(listOf("Later", "Add favorites"), listOf(none.neutralText.toString(), none.positiveText.toString()))
        // shown() matches the visible label text, so this depends on these exact strings.
        shown(activity, "Add favorites").performClick()
        settle()
        assertEquals(null, launcher.dialogManager.currentDialog)
        // The same picker instance comes back, so its earlier state is kept.
        assertSame(picker, launcher.screenManager.currentScreen())

        // All nine are picked, and each tap waits for its selection.
        packages.forEach { tapApp(activity, picker, it) }
        fab(activity)
        val many = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.dialog_too_many_favorites_title), many.title.toString())
        // "Edit favorites" goes back to the picker.
        shown(activity, "Edit favorites").performClick()
        settle()
        assertSame(picker, launcher.screenManager.currentScreen())
        // Still 0, getInt's default when the key is unset: going back to edit does not finish the
        // wizard.
        assertEquals(0, launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        // "Keep them" finishes the wizard with all of them.
        fab(activity)
        shown(activity, "Keep them").performClick()
        settle()
        // All nine stay, more than eight, once the user keeps them.
        assertEquals(9, launcher.dataRepository.favoritesSection.getItems().size)
        assertEquals(1, launcher.prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0))
    }
}
