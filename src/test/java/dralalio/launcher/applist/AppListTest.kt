/*
 * Drives the app-list pipeline against Robolectric's LauncherApps. Test packages are installed
 * through TestApps, then either the full check task or a package callback brings them into the app
 * table and into the model's active items. Every read goes through offMain and every wait through
 * waitFor, because results arrive from background work. Each test ends with onTerminate, which the
 * last test also uses mid-test to force a rebuilt component.
 */
package dralalio.launcher.applist

import android.content.pm.LauncherApps
import android.os.Process
import app.purchase.AppItem
import app.purchase.CheckAppsChangedTask
import app.purchase.IconPack
import app.purchase.Item
import app.purchase.ModelListener
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLauncherApps

/** Launcher activities get into the database and follow LauncherApps' package callbacks. */
@RunWith(RobolectricTestRunner::class)
class AppListTest {
    private val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    private val launcher: LauncherContext by lazy { LauncherApplication.obtainAppComponent(app) }
    /**
     * The user every test app is listed under and every package callback names.
     */
    private val user = Process.myUserHandle()

    @After
    fun tearDown() {
        app.onTerminate()
    }

    private fun registerApp(pkg: String, label: String, version: Long = 1) = TestApps.register(app, pkg, label, version)

    private fun launcherApps(): ShadowLauncherApps = TestApps.launcherApps(app)

    private fun removeFromLauncherApps(pkg: String) = TestApps.unlist(pkg)

    /**
     * Every stored app row, hidden ones included, read on a worker thread.
     */
    private fun storedApps(): List<IconPack> = offMain { launcher.database.appDao().allEntries.toList() }

    /**
     * The model's active items; removal empties these while the stored row remains.
     */
    private fun visibleApps(): List<AppItem> = offMain { launcher.lifecycleHelper.getActiveItems() }

    private fun waitFor(done: () -> Boolean) = TestApps.waitFor(done)

    @Test
    fun appListCheckStoresEveryLauncherActivity() {
        registerApp("com.example.mail", "Mail")
        registerApp("com.example.maps", "Maps")
        // Only the constructor is called; the wait below shows that building the task sets the
        // check going.
        CheckAppsChangedTask(launcher, launcher.eventBus)
        waitFor { storedApps().size == 2 }
        // The stored label is LauncherApps' label (under Robolectric it falls back to the package).
        val labels = launcherApps().let { app.getSystemService(LauncherApps::class.java).getActivityList(null, user) }
            .map { it.label.toString() }.toSet()
        assertEquals(labels, storedApps().map { it.label }.toSet())
        // Each stored label also keeps a lower-case copy for matching.
        assertEquals(labels.map { it.lowercase() }.toSet(), storedApps().map { it.normalizedLabel }.toSet())
        assertEquals(setOf("com.example.mail.Main", "com.example.maps.Main"), storedApps().map { it.className }.toSet())
        // Every stored row has a non-empty icon value.
        assertTrue(storedApps().all { it.icon.isNotEmpty() })
        waitFor { visibleApps().size == 2 }
    }

    @Test
    fun packageAddedChangedAndRemovedThroughLauncherApps() {
        // The bare read builds the event bus, so it exists before the package-added callback below
        // fires.
        launcher.eventBus
        registerApp("com.example.notes", "Notes")
        launcherApps().notifyPackageAdded("com.example.notes")
        waitFor { visibleApps().any { it.componentName().packageName == "com.example.notes" } }
        assertEquals(listOf("com.example.notes.Main"), storedApps().map { it.className })

        // The change task writes the database before it looks the item up in the model; waiting for
        // its dispatch keeps that lookup from running after the removal below.
        val dispatched = java.util.concurrent.CopyOnWriteArrayList<Item>()
        // The model is fetched off the main thread; only the updated items of each dispatch are
        // recorded.
        offMain { launcher.lifecycleHelper }.addListener(object : ModelListener {
            override fun onItemsChanged(added: List<Item>, updated: List<Item>, removed: List<Item>) { dispatched.addAll(updated) }
        })
        registerApp("com.example.notes", "Notes Pro", version = 2)
        // The change goes straight to the event bus, not through a LauncherApps notification.
        launcher.eventBus.onPackageChanged("com.example.notes", user)
        // The stored version moves from 1 to 2 while a single row remains, so a change updates the
        // entry instead of adding one.
        waitFor { storedApps().single().versionCode == 2L && dispatched.isNotEmpty() }
        assertEquals(1, visibleApps().size)

        // Unlisting first means LauncherApps no longer returns the activity when the removal is
        // handled, while the package manager still has the package.
        removeFromLauncherApps("com.example.notes")
        launcherApps().notifyPackageRemoved("com.example.notes")
        // Removal hides the stored app (0x100) and then, back on the main thread, takes it out of the model.
        waitFor { storedApps().single().flags and 0x100 == 0x100 && visibleApps().isEmpty() }
    }

    @Test
    fun packagesAddedAtOnceEachGetTheirOwnEntry() {
        launcher.eventBus
        // Four packages announced back to back; four distinct ids show that none of them overwrote
        // another.
        val packages = (1..4).map { "com.example.app$it" }
        packages.forEach { registerApp(it, it) }
        packages.forEach { launcherApps().notifyPackageAdded(it) }
        waitFor { visibleApps().size == 4 }
        assertEquals(4, storedApps().map { it.id }.toSet().size)
    }

    @Test
    fun favoritesAndHiddenAppsStayAfterTheComponentIsBuiltAgain() {
        registerApp("com.example.mail", "Mail")
        registerApp("com.example.maps", "Maps")
        registerApp("com.example.game", "Game")
        CheckAppsChangedTask(launcher, launcher.eventBus)
        waitFor { visibleApps().size == 3 }
        val byPackage = visibleApps().associateBy { it.componentName().packageName }
        offMain {
            // Favorites are inserted maps before mail, and the rebuilt component must return them
            // in that order.
            launcher.dataRepository.favoritesSection.insertAll(listOf(byPackage.getValue("com.example.maps"), byPackage.getValue("com.example.mail")))
            launcher.dataRepository.loader.insert(byPackage.getValue("com.example.game"))
        }
        // Three rows of type 0, one for each app placed above, mean the placements are written
        // before the rebuild reads them.
        waitFor { offMain { launcher.database.settingsDao().getSpansOfType(0).size } == 3 }

        // Terminating drops the component; the next obtainAppComponent builds a new one, which
        // must read the favorites and hidden apps back from storage.
        app.onTerminate()
        val rebuilt = LauncherApplication.obtainAppComponent(app)
        val (favorites, hidden) = offMain {
            rebuilt.dataRepository.favoritesSection.getItems() to rebuilt.dataRepository.loader.getItems()
        }
        assertEquals(listOf("com.example.maps", "com.example.mail"), favorites.map { (it as AppItem).componentName().packageName })
        assertEquals(listOf("com.example.game"), hidden.map { (it as AppItem).componentName().packageName })
    }
}
