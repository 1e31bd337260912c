/*
 * Exercises the launcher's shortcut features inside a live HomeActivity, with SystemShortcuts
 * shadowing LauncherApps so that manifest shortcuts, pins and config activities behave as the
 * system's would. startHome must run first. It installs the Notes package, publishes its manifest
 * shortcuts, starts home and waits until the home screen is current, so the launcher's first load
 * sees Notes. Tests then drive the UI: the add-shortcut screen, settings, search, and
 * config-activity results under request code 5402. They check the outcome through the lifecycle
 * helper and raw database rows. Reads run off the main thread through offMain and are polled with
 * waitFor, because storing happens asynchronously.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AppHolder
import app.purchase.Anchor
import app.purchase.FeaturesPreferenceScreen
import common.SearchViewHolder
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import app.purchase.Item
import app.purchase.MotionEvent
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** App shortcuts: the "add shortcut" screen, pinning to home, launching, pin requests. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemShortcuts::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutsTest : LauncherTest() {
    /**
     * Every activity, config activity and LauncherActivityInfo here is registered under this
     * handle, so the launcher's queries for its own user find them.
     */
    private val user = Process.myUserHandle()
    /**
     * Used both as the installed package name and as the prefix of the component names that
     * started intents are compared with, e.g. com.example.notes.Main.
     */
    private val notes = "com.example.notes"
    /**
     * Kept so that tests can pause, stop, restart or send new intents to the very activity that
     * setup created.
     */
    private lateinit var homeWindow: org.robolectric.android.controller.ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun startHome() {
        // Must come before publishing and before the activity starts, so that the launcher's first
        // app and shortcut load finds Notes.
        registerNotes()
        // The manifest shortcuts are tied to Notes' Main component. The !! stops setup at once if
        // the XML is not on the test classpath.
        system().publishManifest(ComponentName(notes, "$notes.Main"), javaClass.getResourceAsStream("/shortcuts/notes_shortcuts.xml")!!)
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so its views can be laid out and clicked.
        homeWindow = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible()
        home = homeWindow.get()
        // The home page comes once the app list is loaded.
        // Reading launcher.homeScreen here made the home page before the app list had loaded, on the main
        // thread, where the database refuses queries (a race with the load): the shown screen's type is checked.
        waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
    }

    /** The Notes app: its launcher activity, a compose activity its shortcut opens, a shortcut config activity. */
    private fun registerNotes() {
        val appInfo = ApplicationInfo().apply { packageName = notes; nonLocalizedLabel = "Notes"; targetSdkVersion = 34 }
        // Every activity is exported, belongs to the shared appInfo, and is labelled with its
        // simple name; "Main" becomes com.example.notes.Main.
        fun activity(name: String) = ActivityInfo().apply {
            packageName = notes; this.name = "$notes.$name"; applicationInfo = appInfo; nonLocalizedLabel = name; exported = true
        }
        val main = activity("Main")
        val config = activity("NoteShortcut")
        // All three activities go into the package manager so that intents to them resolve. Only
        // Main and NoteShortcut are registered with LauncherApps below.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = notes; applicationInfo = appInfo; activities = arrayOf(main, activity("ComposeActivity"), config)
        })
        // Main is listed as launchable, and NoteShortcut as a shortcut config activity, which the
        // add-shortcut screen lists as a ShortcutItem row.
        system().addActivity(user, launcherActivityInfo(main))
        system().addShortcutConfigActivity(user, launcherActivityInfo(config))
    }

    /**
     * LauncherActivityInfo has no public constructor. The hidden LauncherActivityInfoInternal is
     * built by reflection from the activity, a null IncrementalStatesInfo and the test user, then
     * wrapped with the application context, so this depends on those hidden signatures in the SDK
     * under test.
     */
    private fun launcherActivityInfo(activity: ActivityInfo): LauncherActivityInfo {
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(android.os.UserHandle::class.java, user))
        return ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(android.content.Context::class.java, app),
            ClassParameter.from(internalClass, internal))
    }

    private fun system(): SystemShortcuts = Shadow.extract(app.getSystemService(LauncherApps::class.java))

    /**
     * Each of up to 200 tries drains the main looper, checks done, then sleeps 20 ms so that
     * background threads can advance. That is about 4 seconds of sleeping before it fails with
     * "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Drains the looper, then forces a measure and layout at 1080x1920, so view holders exist for
     * visible adapter positions even though nothing is drawn.
     */
    private fun list(): RecyclerView = home.findViewById<RecyclerView>(R.id.recycler_view).apply {
        shadowOf(Looper.getMainLooper()).idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** Opens the "add shortcut" screen and taps the first row that [matches]. */
    private fun addShortcut(matches: (Item) -> Boolean) {
        val screen = ShortcutPreviewScreen(launcher)
        launcher.screenManager.show(screen)
        // The screen fills its rows asynchronously, so the wait lasts until a matching ShortcutRow
        // is present.
        waitFor { screen.hsiList().any { it is ShortcutPreviewScreen.ShortcutRow && matches(it.item) } }
        // The index within hsiList is used as the adapter position. The view holder is found only
        // if the list shows hsiList in that order and the row falls within the 1920px laid out by
        // list().
        val index = screen.hsiList().indexOfFirst { it is ShortcutPreviewScreen.ShortcutRow && matches(it.item) }
        list().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /**
     * The cache is invalidated before each read, so shortcuts pinned or removed since the last
     * call show up. Only ShortcutInfo2 items, the launcher's shortcut entries, are kept.
     */
    private fun homeShortcuts(): List<ShortcutInfo2> =
        offMain { launcher.lifecycleHelper.invalidateCache(); launcher.lifecycleHelper.allItems() }.filterIsInstance<ShortcutInfo2>()

    @Test
    fun manifestShortcutIsListedPinnedToHomeAndStartsItsIntent() {
        val compose = ComponentName(notes, "$notes.ComposeActivity")
        // The home list, laid out (its rows reported), loaded the apps' shortcuts.
        waitFor { offMain { launcher.database.shortcutDao().getAllShortcuts() }.isNotEmpty() }

        // Picks the manifest shortcut labelled "New note" in notes_shortcuts.xml. Pinning reaches
        // SystemShortcuts.pinShortcuts, whose change callback is posted to a handler.
        addShortcut { it.title == "New note" }
        // Each poll also advances the main looper's clock by one second, so that delayed work from
        // the pin callback runs before home is read again.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); homeShortcuts().isNotEmpty() }
        // single() also checks that exactly one shortcut was pinned, not every published one.
        val pinned = homeShortcuts().single()
        assertEquals("New note", pinned.title)
        assertTrue(pinned.isPinned)
        // Opened once (the history), the shortcut's usage level goes to its row with the most-used ranking.
        val id = pinned.getBinder().id
        // The event is dated one second in the past, so it falls inside any window that ends now.
        offMain { launcher.database.historyDao().insert(MotionEvent(System.currentTimeMillis() - 1000, Anchor(id, 2), 0)) }
        // The usage manager is created by a startup task and can still be null right after the
        // home screen appears.
        waitFor { launcher.startupTasks.usageManager != null }
        launcher.startupTasks.usageManager!!.updateMostUsedApps()
        // The usage update is stored asynchronously, so the shortcut's stored row is polled until
        // its usage is positive.
        waitFor { offMain { launcher.database.shortcutDao().loadShortcut(id) }!!.usage > 0 }

        // The pinned shortcut stays on home when the component is built again.
        app.onTerminate()
        // After onTerminate a fresh component is built, so the shortcut read next comes from what
        // the first component stored.
        val rebuilt = LauncherApplication.obtainAppComponent(app)
        // The rebuilt component must report exactly the one pinned shortcut. The Item cast gives
        // access to onOpen.
        val again = offMain { rebuilt.lifecycleHelper.getShortcuts() }.single() as Item
        // Opening with no view, bounds or options must start the intent parsed from the shortcut's
        // intent tag: the compose activity with the view action.
        again.onOpen(rebuilt, null, null, null)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(compose, started.component)
        assertEquals(Intent.ACTION_VIEW, started.action)
    }

    /** A pin request proxy: the system's side of LauncherApps.PinItemRequest. */
    private fun pinRequest(valid: Boolean, accepted: MutableList<Boolean>): LauncherApps.PinItemRequest {
        // IPinItemRequest is hidden, so a dynamic proxy implements it. isValid answers valid, each
        // accept call appends true to accepted, and every other method returns null.
        val iface = Class.forName("android.content.pm.IPinItemRequest")
        val inner = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, _ ->
            when (method.name) {
                "isValid" -> valid
                "accept" -> true.also { accepted += true }
                else -> null
            }
        }
        // Wraps the proxy in a real shortcut-type PinItemRequest through its hidden constructor,
        // so the launcher reads it from the result intent like one sent by the system.
        return ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ClassParameter.from(iface, inner), ClassParameter.from(Int::class.java, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
    }

    @Test
    fun configActivityIsStartedAndItsPinRequestAccepted() {
        // The Notes app's shortcut config activity is listed too.
        addShortcut { it is ShortcutItem }
        // The tap starts the config activity's IntentSender for a result. Idling lets the request
        // reach the shadow activity.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(home).lastIntentSenderRequest
        // Every result in these tests is delivered under this same request code.
        assertEquals(5402, request.requestCode)

        // One entry is appended per accept call, so the list's size counts accepted requests.
        val accepted = mutableListOf<Boolean>()
        val result = Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pinRequest(true, accepted))
        // A valid request returned with RESULT_OK must be accepted exactly once.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, result)
        assertEquals(listOf(true), accepted)

        // An invalid request is refused without being accepted, and a cancelled one does nothing.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pinRequest(false, accepted)))
        // A cancelled result that carries the already-accepted request must not trigger a second
        // accept, so the list is still [true] after both calls.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_CANCELED, result)
        assertEquals(listOf(true), accepted)
    }

    /**
     * Builds the older form of a config activity's answer: a name, a view intent to a Notes
     * activity, and an 8x8 bitmap icon. It carries no pin request.
     */
    private fun legacyResult(label: String, target: String) = Intent()
        .putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW).setClassName(notes, target))
        .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))

    @Test
    fun settingsAddShortcutConfiguresTheAppsShortcutWhichShowsInTheLauncherAndStarts() {
        // Back on the home page opens the settings; Features › Add shortcut closes them on the list of shortcuts.
        home.onBackPressed()
        // Back on home only records the settings intent. Here it is taken and started by hand as
        // SettingsActivity.
        val intent = shadowOf(home).nextStartedActivity
        // Home is paused and stopped as it would be while settings cover it.
        homeWindow.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Opens the features screen by its key, then taps its add-shortcut preference, which must
        // finish settings.
        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, FeaturesPreferenceScreen.KEY_ADD_SHORTCUT)
        assertTrue(settings.isFinishing)
        // Once restarted, home must show the shortcut preview screen; the cast fails if another
        // screen is current.
        homeWindow.restart().start().resume()
        val screen = launcher.screenManager.currentScreen() as ShortcutPreviewScreen
        // Rows load asynchronously; the wait lasts until the config activity's ShortcutItem row is
        // present.
        waitFor { screen.hsiList().any { it is ShortcutPreviewScreen.ShortcutRow && it.item is ShortcutItem } }
        val index = screen.hsiList().indexOfFirst { it is ShortcutPreviewScreen.ShortcutRow && it.item is ShortcutItem }
        list().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Lets the IntentSender request from the click reach the shadow activity.
        shadowOf(Looper.getMainLooper()).idle()
        // The Notes app's config activity is asked for the shortcut; its answer is stored.
        assertEquals(5402, shadowOf(home).lastIntentSenderRequest.requestCode)
        // Answers as the config activity would. The shortcut is stored asynchronously, hence the
        // wait.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Shopping list", "$notes.ComposeActivity"))
        waitFor { homeShortcuts().any { it.title == "Shopping list" } }

        // Home, pressed on the list of shortcuts, shows the home page; the launcher's search lists it; a tap starts it.
        homeWindow.windowFocusChanged(true).newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // A home intent delivered while the shortcut list shows must return to the home screen.
        assertTrue(launcher.screenManager.currentScreen() is app.purchase.HomeScreen)
        val search = home.findViewById<SearchView>(R.id.toolbar_search_view)
        // The field is focused first, as a tap would do, and the query is then set without
        // submitting.
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("shop", false)
        // Results arrive asynchronously. Each poll lays out the list again and looks for a
        // SearchViewHolder titled "Shopping list".
        waitFor { list().let { rows -> (0 until rows.childCount).any { (rows.getChildViewHolder(rows.getChildAt(it)) as? SearchViewHolder)?.title?.text?.toString() == "Shopping list" } } }
        val rows = list()
        // single() fails if the title appears in more than one row.
        val row = (0 until rows.childCount).map { rows.getChildViewHolder(rows.getChildAt(it)) }
            .filterIsInstance<SearchViewHolder>().single { it.title.text.toString() == "Shopping list" }
        row.itemView.performClick()
        // The click starts the stored legacy intent's target, ComposeActivity.
        assertEquals(ComponentName(notes, "$notes.ComposeActivity"), shadowOf(app).nextStartedActivity.component)
    }

    /**
     * Runs raw SQL on the given component's readable database off the main thread. Each row comes
     * back as a list of longs, one per column, so results compare directly with listOf(...). The
     * current launcher's database is read unless another component is passed.
     */
    private fun rows(sql: String, component: dralalio.launcher.core.LauncherContext = launcher): List<List<Long>> = offMain {
        component.database.openHelper.readableDatabase.query(sql).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getLong(it) } else null }.toList()
        }
    }

    @Test
    fun theFirstShortcutLoadRecordsTheKeysOfTheStoredShortcutsItReplaces() {
        // The result alone stores a shortcut; no config activity has to be opened first.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Shopping list", "$notes.ComposeActivity"))
        waitFor { homeShortcuts().size == 1 }
        val id = homeShortcuts().single().getBinder().id.toLong()
        // A start whose shortcut table was never loaded from the system (as after an update from the legacy
        // store): the home list's first scroll report loads the system's shortcuts in place of the stored ones.
        homeWindow.pause().stop().destroy()
        // The old component is torn down before the preference is reset and a new one is built.
        app.onTerminate()
        // Resetting this flag to false and committing it synchronously makes the next start treat
        // the shortcut table as never loaded from the system.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false).commit()
        // The new component's database is the one queried below.
        val restarted = dralalio.launcher.core.LauncherApplication.obtainAppComponent(app)
        // This new home activity's list sends the first scroll report that starts the load.
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible()
        // The replaced shortcut must be recorded in RemovedItem with its id and item type 2.
        waitFor { listOf(id, 2L) in rows("SELECT item_id, item_type FROM RemovedItem", restarted) }
    }

    @Test
    fun removingAShortcutDeletesItAndStoresItsOption() {
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Shopping list", "$notes.ComposeActivity"))
        waitFor { homeShortcuts().size == 1 }
        val shortcut = homeShortcuts().single()
        // The details popup's remove row asks first; Okay removes it.
        shortcut.delete(launcher)
        waitFor { launcher.dialogManager.currentDialog != null }
        // The confirming button is the one with id button_negative. Its label is checked so the
        // test knows it taps "Okay".
        val ok = home.findViewById<android.widget.TextView>(R.id.button_negative)
        assertEquals("Okay", ok.text.toString())
        ok.performClick()
        waitFor { homeShortcuts().isEmpty() }
        // ItemOption must then hold exactly one row: the shortcut's storage key with value 1. The
        // key is read from the object kept before removal.
        assertEquals(listOf(listOf(shortcut.getBinder().storageKey, 1L)), rows("SELECT item_key, value FROM ItemOption"))
    }

    @Test
    fun legacyShortcutResultsArePinnedWithTheirOwnIdsAndStartTheirIntents() {
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Shopping list", "$notes.ComposeActivity"))
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Diary", "$notes.Main"))
        // Both results are stored asynchronously, so the wait lasts until the launcher reports two
        // shortcuts.
        waitFor { homeShortcuts().size == 2 }
        // Sorting on false-before-true puts "Shopping list" first, e.g. [Diary, Shopping list]
        // becomes [Shopping list, Diary], so the destructuring order holds whatever order allItems
        // returns.
        val (shopping, diary) = homeShortcuts().sortedBy { it.title != "Shopping list" }
        assertEquals(listOf("Shopping list", "Diary"), listOf(shopping.title, diary.title))
        // Distinct binders show that each result was stored under its own id.
        assertNotEquals(shopping.getBinder(), diary.getBinder())

        // Opening the Diary shortcut must start its own stored intent, which targets Main.
        diary.onOpen(launcher, null, null, null)
        assertEquals(ComponentName(notes, "$notes.Main"), shadowOf(app).nextStartedActivity.component)
        // A plain launcher intent is not a shortcut.
        val plain = Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(notes, "$notes.Main"))
        // This result carries a main/launcher intent with no name, which the launcher must not
        // store as a shortcut.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, plain)
        // Draining the looper gives any storing a chance to run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(homeShortcuts().size > 2)
    }

    @Test
    fun aLegacyShortcutThatGivesOnlyAnIconResourceIsStoredWithThatIcon() {
        // apply returns the intent, so putExtra chains onto it. The icon now comes only from a
        // resource in this app.
        val result = legacyResult("Groceries", "$notes.ComposeActivity").apply { removeExtra(Intent.EXTRA_SHORTCUT_ICON) }
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app, R.drawable.ic_search_24dp))
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, result)
        waitFor { homeShortcuts().any { it.title == "Groceries" } }
        val id = homeShortcuts().single { it.title == "Groceries" }.getBinder().id.toLong()
        // "icon IS NOT NULL" yields 1 when an icon was stored, so the row [id, 1] proves the
        // resource was turned into a stored icon.
        assertTrue(listOf(id, 1L) in rows("SELECT id, icon IS NOT NULL FROM Shortcut"))
    }

    @Test
    fun shortcutOpenedFromSearchIsStoredInTheUsageHistory() {
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, legacyResult("Diary", "$notes.Main"))
        waitFor { homeShortcuts().size == 1 }
        val diary = homeShortcuts().single()
        val search = home.findViewById<SearchView>(R.id.toolbar_search_view)
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("diary", false)
        // Lays out the list again on each call and finds the AppHolder whose item equals the
        // stored diary shortcut, or null while results are pending.
        fun row() = list().let { list -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) } }
            .firstOrNull { (it as? AppHolder)?.item == diary }
        waitFor { row() != null }
        // Tapping the search row must start the shortcut's target, Main.
        row()!!.itemView.performClick()
        assertEquals(ComponentName(notes, "$notes.Main"), shadowOf(app).nextStartedActivity.component)
        // The history must hold exactly one event, anchored to the diary's binder. Any other event
        // in the window breaks the equality.
        waitFor { offMain { launcher.database.historyDao().eventsBetween(0L, System.currentTimeMillis()) }.map { it.anchor } == listOf(diary.getBinder()) }
    }
}
