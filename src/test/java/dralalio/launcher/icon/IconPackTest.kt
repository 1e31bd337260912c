/*
 * End-to-end Robolectric tests of icon packs with native graphics, so drawn pixels can be
 * compared. setUp installs a pack from a bundled APK into the shadow package manager, gives it its
 * own Resources, and registers it for the themes intent; it then registers Mail and Maps. Tests
 * choose the pack through the icon manager, a sheet, the Look settings, an apply activity, or
 * per-app custom icons. Each checks the centre pixel of a drawn icon against blue. Helpers lay out
 * the home list at listWidth, find rows by their text, and poll the main looper until a condition
 * holds or ten seconds pass.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.LauncherTest
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import dralalio.launcher.R
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import app.purchase.AppHolder
import app.purchase.AppItem
import app.purchase.LookSettingsScreen
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.CustomIconUploadScheduler
import dralalio.launcher.util.IconUploadServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager
import java.io.File

/**
 * Icon packs end to end: a small pack package (src/test/iconpack, built into iconpack.apk) maps
 * com.example.mail to a plain blue drawable. Rebuild it with: aapt package -f -M AndroidManifest.xml -S res
 * -I /usr/share/android-framework-res/framework-res.apk -F ../resources/iconpack.apk (in src/test/iconpack).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackTest : LauncherTest() {
    /**
     * The process's own user, passed to every AppItem the tests build.
     */
    private val user: UserHandle = Process.myUserHandle()
    private val mail = ComponentName("com.example.mail", "com.example.mail.Main")
    private val maps = ComponentName("com.example.maps", "com.example.maps.Main")
    /** The width the launcher list is laid out at, in pixels. */
    private var listWidth = 1080

    @Before
    fun setUp() {
        // The pack must be installed before the apps are registered.
        installIconPack()
        TestApps.register(app, mail.packageName, "Mail")
        TestApps.register(app, maps.packageName, "Maps")
    }

    @Test
    fun choosingAPackGivesAMappedAppThePacksIcon() {
        // Sets the pack directly through the icon manager, with no UI involved.
        launcher.iconManager.setIconPack(launcher, IconPackInfo(PACK, "Test pack"))
        // loadIcon runs on the IO dispatcher. centre draws the result at 48×48 and reads its
        // middle pixel.
        assertEquals(BLUE, centre(io { AppItem(launcher, 1, mail, user, "Mail").loadIcon() }))
        // An app the pack does not map keeps its own icon.
        assertNotEquals(BLUE, centre(io { AppItem(launcher, 2, maps, user, "Maps").loadIcon() }))
    }

    @Test
    fun choosingThePackInTheSheetGivesTheMappedAppItsIconOnHome() {
        // startHome makes sure Mail has a home row; before any pack is chosen its icon is not
        // blue.
        val (home, _) = startHome()
        assertNotEquals(BLUE, homeIcon(home))
        val sheets = home.launcherContext
        // The sheet is opened with no app item.
        sheets.dialogManager.replaceDialog(IconPackModel.create(sheets, null))
        // settle runs the main looper through two seconds of shadow time so the sheet's rows bind.
        settle()
        row(home, "Test pack").performClick()
        awaitUntil { homeIcon(home) == BLUE }
        assertEquals(PACK, sheets.iconManager.selectedIconPackPackage())
        assertEquals(BLUE, homeIcon(home))
        // The stored app entry is rewritten with the pack's icon as well.
        val stored = io { sheets.database.appDao().allEntries.single { it.packageName == mail.packageName } }
        // The stored bytes are decoded back into a bitmap to compare its centre with the pack's
        // blue.
        assertEquals(BLUE, centre(IconManager.decodeBitmap(stored.icon)))
    }

    @Test
    fun theLookPagesIconPackRowAppliesThePackToTheAppsOnHome() {
        val (home, _) = startHome()
        // Back on the home page opens the settings; Look › Icon pack opens the launcher's pack sheet.
        home.onBackPressed()
        // The settings activity is built from the intent that back started on home.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
        settle()
        tap(settings, "KEY_SCREEN_LOOK")
        tap(settings, LookSettingsScreen.KEY_ICON_PACK)
        settle()
        // Unlike row, this search covers a whole window and skips detached views, because the
        // sheet may sit in either activity's window.
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == "Test pack" && view.parent !== null -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Both decor views are measured and laid out so the sheet's list binds in whichever window
        // holds it. firstNotNullOf throws if neither window holds it.
        val windows = listOf(settings.window.decorView, home.window.decorView)
        windows.forEach { it.measure(spec(1080), spec(1920)); it.layout(0, 0, 1080, 1920) }
        var view: View = windows.firstNotNullOf { find(it) }
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        awaitUntil { homeIcon(home) == BLUE }
        assertEquals(PACK, launcher.iconManager.selectedIconPackPackage())
        assertEquals(BLUE, homeIcon(home))
    }

    @Test
    fun applyingThePackThroughItsIntentGivesTheMappedAppItsIconOnHome() {
        val (home, _) = startHome()
        // The "packageName" extra names the pack to apply.
        val intent = Intent(app, ApplyIconPackActivity::class.java).putExtra("packageName", PACK)
        val controller = Robolectric.buildActivity(ApplyIconPackActivity::class.java, intent).setup()
        val activity = controller.get()
        val label = activity.findViewById<TextView>(R.id.content_text_view)
        // The label fills in after setup, so the test waits for the pack's name.
        awaitUntil { label.text.toString() == "Test pack" }
        activity.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(PACK, launcher.iconManager.selectedIconPackPackage())
        // Applying finishes the activity and starts an intent in the HOME category.
        assertTrue(activity.isFinishing)
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).nextStartedActivity.categories.single())
        awaitUntil { homeIcon(home) == BLUE }
        assertEquals(BLUE, homeIcon(home))
    }

    @Test
    fun customIconStaysAfterRebuildAndResetReturnsTheAppsOwnIcon() {
        // Mail's own icon colour is measured before any pack exists; the reset must bring back
        // this value.
        val own = centre(io { AppItem(launcher, 1, mail, user, "Mail").loadIcon() })
        assertNotEquals(BLUE, own)
        // Tapping the icon in Mail's details popup opens the sheet for Mail; a pack opens its icon list.
        val (first, item) = startHome()
        openPackIcons(first, mail)
        assertTrue(launcher.screenManager.currentScreen() is SelectCustomIconScreen)
        // The pack's icons snap to a grid.
        assertTrue(first.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).layoutManager is androidx.recyclerview.widget.GridLayoutManager)
        // The toolbar's search field searches the pack's icons by name.
        val search = first.findViewById<androidx.appcompat.widget.SearchView>(R.id.toolbar_search_view)
        // Focusing the search text switches the current screen to the icon search.
        search.findViewById<View>(androidx.appcompat.R.id.search_src_text).requestFocus()
        assertTrue(launcher.screenManager.currentScreen() is CustomIconSearch)
        search.setQuery("mail", false)
        // The list is laid out again on each poll. row throws while the text is missing, and
        // runCatching turns that into false.
        awaitUntil { layout(first); runCatching { row(first, "mail icon") }.isSuccess }
        row(first, "mail icon").performClick()
        awaitUntil { item.getIcon()?.let { centre(it) } == BLUE }
        assertEquals(BLUE, centre(item.getIcon()))
        // Choosing a per-app icon does not select a pack for the whole launcher.
        assertEquals(null, launcher.iconManager.selectedIconPackPackage())
        // Back leaves the icon search for the home page.
        first.onBackPressed()
        awaitUntil { launcher.screenManager.currentScreen() === launcher.homeScreen }
        assertTrue(launcher.screenManager.currentScreen() === launcher.homeScreen)

        // The process ends; the next start builds the component again and shows it on home.
        app.onTerminate()
        val (second, again) = startHome()
        val rebuilt = second.launcherContext
        assertNotSame(launcher, rebuilt)
        assertEquals(BLUE, homeIcon(second))

        // The sheet is opened for the rebuilt model's Mail item, so Reset icon applies to that app
        // alone.
        rebuilt.dialogManager.replaceDialog(IconPackModel.create(rebuilt, again))
        settle()
        row(second, "Reset icon").performClick()
        awaitUntil { homeIcon(second) == own }
        assertEquals(own, homeIcon(second))
        // After the reset no custom icon row is stored for Mail's binder id.
        assertNull(io { rebuilt.database.customIconDao().getIconData(again.getBinder().id, 0, "~none~") })
    }

    /**
     * The w90dp qualifier gives a 90 dp screen, and listWidth makes the list 90 px wide. The grid
     * still keeps one column rather than zero.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w90dp")
    fun inAWindowNarrowerThanOneColumnThePacksIconsShowInOneColumn() {
        // A split window: the list is narrower than one 96 dp column of the grid.
        listWidth = 90
        val (home, _) = startHome()
        openPackIcons(home, mail)
        val grid = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).layoutManager
        assertEquals(1, (grid as androidx.recyclerview.widget.GridLayoutManager).spanCount)
    }

    @Test
    fun uploadIconsSendsTheIconsUsersChoseOnce() = IconUploadServer().use { server ->
        launcher.prefs.edit().putString(CustomIconUploadScheduler.KEY_SERVER_URL, server.baseUrl).commit()
        val (home, _) = startHome()
        // Maps is added to the favorites so it also gets a home row; startHome already added Mail.
        launcher.dataRepository.favoritesSection.insertAll(launcher.lifecycleHelper.getActiveItems().filter { it.componentName() == maps })
        awaitUntil { appRow(home, maps) != null }
        // Both apps get the pack's mail icon.
        for (component in listOf(mail, maps)) pickPackIcon(home, component)
        awaitUntil { homeIcon(home, maps) == BLUE }
        assertEquals(listOf(BLUE, BLUE), listOf(homeIcon(home), homeIcon(home, maps)))

        val search = home.findViewById<androidx.appcompat.widget.SearchView>(R.id.toolbar_search_view)
        search.findViewById<View>(androidx.appcompat.R.id.search_src_text).requestFocus()
        // Submitting this query text triggers an upload of the chosen icons.
        search.setQuery("/uploadicons", true)
        awaitUntil { server.uploads.isNotEmpty() }
        // single requires exactly one upload so far. Its body is a JSON array with one object per
        // app.
        val sent = org.json.JSONArray(server.uploads.single())
        assertEquals(
            setOf("${mail.packageName}/${mail.className}", "${maps.packageName}/${maps.className}"),
            (0 until sent.length()).map { sent.getJSONObject(it).getString("component") }.toSet()
        )
        for (i in 0 until sent.length()) sent.getJSONObject(i).let {
            // Each entry names the pack and the mail_icon drawable, and gives "~none~" as the
            // launcher pack because no pack was chosen for the launcher.
            assertEquals(listOf(PACK, "mail_icon", "~none~"), listOf(it.getString("iconPack"), it.getString("icon"), it.getString("launcherIconPack")))
        }
        // Icons the server took wait no longer: the next upload carries none of them.
        awaitUntil { io { launcher.database.customIconDao().getCustomIconItems().isEmpty() } }
        search.setQuery("/uploadicons", true)
        awaitUntil { server.uploads.size == 2 }
        // The second upload sends an empty JSON array.
        assertEquals("[]", server.uploads[1])

        // After a restart both icons are still blue, so an upload does not remove the custom icons
        // themselves.
        app.onTerminate()
        val (again, _) = startHome()
        awaitUntil { homeIcon(again, maps) == BLUE }
        assertEquals(listOf(BLUE, BLUE), listOf(homeIcon(again), homeIcon(again, maps)))
    }

    @Test
    fun dotsPackTintsWithTheAppsOwnColour() {
        // The cast throws if the app's own icon is not an IconBitmap.
        val own = io { AppItem(launcher, 1, mail, user, "Mail").loadIcon() } as IconBitmap
        launcher.iconManager.setIconPack(launcher, IconPackInfo(DotsIconPack.DOTS, "Dots"))
        val dot = io { AppItem(launcher, 1, mail, user, "Mail").loadIcon() }
        // The dot's centre must equal the average colour of the app's own bitmap.
        assertEquals(IconData.averageColor(own.bitmap), centre(dot))
    }

    private fun installIconPack() {
        // AssetManager needs a file path, so the APK is copied from the classpath into a temporary
        // file that is deleted when the JVM exits.
        val apk = File.createTempFile("iconpack", ".apk").apply { deleteOnExit() }
        javaClass.getResourceAsStream("/iconpack.apk")!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
        // The constructor and addAssetPath are reached by reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // The app's display metrics and configuration are used so the pack resolves resources for
        // the same density.
        val resources = Resources(assets, app.resources.displayMetrics, app.resources.configuration)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACK
            applicationInfo = ApplicationInfo().apply { packageName = PACK; nonLocalizedLabel = "Test pack" }
        })
        // Resources looked up for PACK through the shadow package manager come from the APK.
        ShadowPackageManager.resources[PACK] = resources
        // Packs answer the launchers' theme intent, which is how the sheet finds them.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = PACK; name = "$PACK.Themes" }
        })
    }

    /** Starts the home page with Mail among the favorites; returns it and the model's Mail. */
    private fun startHome(): Pair<HomeActivity, AppItem> {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        val component = activity.launcherContext
        // Waits for the home screen and exactly two active items, Mail and Maps.
        TestApps.waitFor { component.screenManager.currentScreen() is app.purchase.HomeScreen && component.lifecycleHelper.getActiveItems().size == 2 }
        val item = component.lifecycleHelper.getActiveItems().single { it.componentName() == mail }
        val favorites = component.dataRepository.favoritesSection
        // Mail is inserted only when it is missing, so a start after a restart adds no duplicate.
        if (item !in favorites.getItems()) favorites.insertAll(listOf(item))
        // The home row's icon shows only after binding and layout.
        TestApps.waitFor { homeIcon(activity) != null }
        return activity to item
    }

    /** Long-press [component]'s home row › App options › its icon › the test pack: the pack's icons show. */
    private fun openPackIcons(activity: HomeActivity, component: ComponentName) {
        val options = app.getString(R.string.actions_app_options)
        // A long press opens the app's actions, which include the app options row.
        appRow(activity, component)!!.itemView.performLongClick()
        awaitUntil { runCatching { row(activity, options) }.isSuccess }
        row(activity, options).performClick()
        settle()
        assertTrue(launcher.dialogManager.currentDialog is app.purchase.DetailsDialogModel)
        // Tapping the icon in the details dialog opens the icon sheet for this app.
        activity.container.findViewById<View>(R.id.icon_image_view).performClick()
        settle()
        // The packs follow the sheet's own rows, below them in a small window.
        (row(activity, "Reset icon").parent as RecyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        settle()
        row(activity, "Test pack").performClick()
        // Waits for the pack's icon list to show the mail icon.
        awaitUntil { layout(activity); runCatching { row(activity, "mail icon") }.isSuccess }
    }

    /** Picks the pack's mail icon for [component] (see [openPackIcons]) and goes back to home. */
    private fun pickPackIcon(activity: HomeActivity, component: ComponentName) {
        openPackIcons(activity, component)
        row(activity, "mail icon").performClick()
        // The item comes from the launcher's active items so its icon can be polled.
        val item = launcher.lifecycleHelper.getActiveItems().single { it.componentName() == component }
        awaitUntil { item.getIcon()?.let { centre(it) } == BLUE }
        // Back leaves the icon list, and the test waits until the home screen is current again.
        activity.onBackPressed()
        awaitUntil { launcher.screenManager.currentScreen() === launcher.homeScreen }
    }

    /** The centre colour of the icon on the home page's app row (Mail's), or null while none shows. */
    private fun homeIcon(activity: HomeActivity, component: ComponentName = mail): Int? =
        appRow(activity, component)?.icon?.drawable?.let { centre(it) }

    private fun appRow(activity: HomeActivity, component: ComponentName = mail): AppHolder? {
        val list = layout(activity)
        // Only laid-out children are checked, so an off-screen app gives null. singleOrNull also
        // gives null if two rows match.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AppHolder>()
            .singleOrNull { (it.bound as? AppItem)?.componentName() == component }
    }

    /** The launcher list, laid out after the main looper ran. */
    private fun layout(activity: HomeActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Idling first lets queued main-thread work reach the adapter before layout.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, listWidth, 1920)
        return list
    }

    /**
     * Runs the block on the IO dispatcher and blocks the calling thread until it returns, keeping
     * database work off the main thread.
     */
    private fun <T> io(block: () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun awaitUntil(condition: () -> Boolean) {
        // Ten seconds of wall time; on timeout it returns without throwing, and the assertions
        // that follow report the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time to progress between looper runs.
            Thread.sleep(5)
        }
    }

    /** The sheet's list row that shows [text]. */
    private fun row(activity: HomeActivity, text: String): View {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Throws if no visible view in the container shows the text. Otherwise it climbs to the
        // view whose parent is a RecyclerView.
        var view: View = find(activity.container)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun centre(drawable: Drawable?): Int {
        // Draws into a 48×48 ARGB bitmap and reads pixel (24, 24); a null drawable throws.
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        drawable!!.setBounds(0, 0, 48, 48)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(24, 24)
    }

    private companion object {
        const val PACK = "test.iconpack"
        val BLUE = Color.BLUE
    }
}
