/*
 * Tests the long-press popups of home app rows under Robolectric with native graphics. Before each
 * test Mail and Maps are installed and the home activity is started. Five days of history are
 * written for both and a later time is passed to the platform, so both show in the most-used
 * section. A popup opens from a long press on the row located through the home screen's hsiList.
 * Its rows are then tapped by their visible text, and after each click layout forces a measure and
 * layout pass and idles the looper so the RecyclerViews rebind.
 */
package dralalio.launcher.details

import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.applist.TestApps.waitFor
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.LauncherApps
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import app.purchase.AddToFavoritesAction
import app.purchase.Anchor
import app.purchase.AppHolder
import app.purchase.AppItem
import app.purchase.DetailsDialogModel
import app.purchase.HsiType
import app.purchase.MotionEvent
import app.purchase.SectionedItem
import dralalio.launcher.R
import dralalio.launcher.notification.TestNotifications
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The long-press popups of a home app: its quick actions and its details. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsPopupTest : LauncherTest() {
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var list: RecyclerView
    /**
     * Model items; homeRow matches them against hsiList entries by equality.
     */
    private lateinit var mail: AppItem
    private lateinit var maps: AppItem

    /** Mail and Maps, each opened on the last five days, show on the home page as most used. */
    @Before
    fun startHomeWithTwoMostUsedApps() {
        TestApps.register(app, "com.example.mail", "Mail")
        TestApps.register(app, "com.example.maps", "Maps")
        controller = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        list = controller.get().findViewById(R.id.recycler_view)
        // The screen must exist and both apps be active before their items can be looked up.
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().size == 2 }
        val apps = launcher.lifecycleHelper.getActiveItems().associateBy { it.componentName().packageName }
        mail = apps.getValue("com.example.mail")
        maps = apps.getValue("com.example.maps")
        val now = System.currentTimeMillis()
        offMain {
            // Each app gets one event per day for the last five days; the - i offset keeps the two
            // apps apart, e.g. each Maps event falls 1 ms before Mail's.
            for ((i, app) in listOf(mail, maps).withIndex()) (1..5).forEach {
                launcher.database.historyDao().insert(MotionEvent(now - it * TimeUnit.DAYS.toMillis(1) - i, Anchor(app.getBinder().id, 0), 1))
            }
        }
        // notifyScrollPosition is given a time three hours after now; the wait then expects the
        // recent section to hold both apps.
        launcher.platform.resultHolder.notifyScrollPosition(now + TimeUnit.HOURS.toMillis(3))
        TestApps.waitFor { launcher.dataRepository.recentSection.getItems().size == 2 }
        layout()
        // Sorted, because the order of the two most-used rows is not asserted.
        assertEquals(listOf("Mail", "Maps"), homeApps().map { it.second }.sorted())
    }

    @After
    fun tearDown() {
        // replaceDialog(null) drops any popup a test left open before the activity is destroyed.
        launcher.dialogManager.replaceDialog(null)
        controller.pause().stop().destroy()
    }

    private fun layout() {
        shadowOf(Looper.getMainLooper()).idle()
        // The list holds the home rows and the container holds the popups; both get the same exact
        // 1080 by 1920 pass so their rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val container = controller.get().container
        container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app rows the home page shows: their section and title. */
    private fun homeApps(): List<Pair<HsiType, String>> = (0 until list.childCount)
        .map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AppHolder>()
        .map { (launcher.homeScreen.hsiList()[it.bindingAdapterPosition] as SectionedItem).getType() to it.title.text.toString() }

    private fun homeRow(item: AppItem): View {
        // The adapter position comes from the home screen's item list; the row must be bound by a
        // prior layout, or the !! throws.
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is SectionedItem && it.item == item }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun shown(text: String, root: View = controller.get().container): TextView? = when {
        root.visibility != View.VISIBLE -> null
        // EditTexts are skipped, so a search for an app's name never lands on the popup's editable
        // header.
        root is TextView && root !is EditText && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shown(text, root.getChildAt(it)) }
        else -> null
    }

    /** A long press opens the quick actions; their app options row opens the details popup. */
    private fun openPopup(item: AppItem = mail): EditText {
        openQuickActions(item)
        tap(app.getString(R.string.actions_app_options))
        // Tapping app options replaces the quick actions with the details dialog; the view
        // returned is its editable name header.
        assertTrue(launcher.dialogManager.currentDialog is DetailsDialogModel)
        return controller.get().container.findViewById(R.id.header_text_view)
    }

    private fun openQuickActions(item: AppItem = mail) {
        assertTrue(homeRow(item).performLongClick())
        // Waits until the actions model is current and its app options row is visible.
        waitFor { launcher.dialogManager.currentDialog is ActionsDialogModel && shown(app.getString(R.string.actions_app_options)) != null }
        layout()
    }

    private fun tap(text: String) {
        var view: View = shown(text)!!
        // Climbs to the RecyclerView's direct child, which takes the click.
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        layout()
    }

    private fun closePopup() {
        // dismiss(false) closes the popup; the first test shows that text typed into the header is
        // applied when the popup closes.
        launcher.dialogManager.dismiss(false)
        waitFor { controller.get().container.findViewById<View>(R.id.header_text_view) == null }
    }

    @Test
    fun longPressOpensThePopupWhereRenamingChangesTheHomeRowUntilAnEmptyNameRestoresIt() {
        // The header starts with the stored label; a new text becomes the stored label and the
        // home row title, and an empty text brings back Mail.
        val header = openPopup()
        assertEquals("Mail", header.text.toString())
        header.requestFocus()
        header.setText("Post")
        closePopup()
        // layout runs every round so the rebound row shows the new title.
        waitFor { layout(); HsiType.MOST_USED to "Post" in homeApps() }
        assertEquals("Post", offMain { launcher.database.appDao().findEntry(mail.getBinder().id).label })

        openPopup().apply { requestFocus(); setText("") }
        closePopup()
        waitFor { layout(); HsiType.MOST_USED to "Mail" in homeApps() }
    }

    @Test
    @Config(qualifiers = "h891dp") // a phone's window: the six rows show under the clock
    fun appOptionsOpenTheDetailsOfEachOfSixStoredApps() {
        // Four more packages join Mail and Maps, for six stored apps.
        val more = listOf("com.example.notes", "com.example.clock", "com.example.music", "com.example.photos")
        // Installed one after another, each is stored with the next id.
        for ((i, pkg) in more.withIndex()) {
            TestApps.register(app, pkg, pkg.substringAfterLast('.'))
            TestApps.launcherApps(app).notifyPackageAdded(pkg)
            // Waiting for 3 + i rows (3 after the first install) finishes each install before the
            // next starts.
            waitFor { offMain { launcher.database.appDao().allEntries.size } == 3 + i }
        }
        assertEquals((1..6).toSet(), offMain { launcher.database.appDao().allEntries.map { it.id }.toSet() })
        waitFor { launcher.lifecycleHelper.getActiveItems().size == 6 }
        val apps = launcher.lifecycleHelper.getActiveItems()
        // Favoriting all six puts each on the home page, so homeRow can find every one.
        launcher.dataRepository.favoritesSection.insertAll(apps)
        layout()
        for (item in apps) {
            // The header shows each item's title, e.g. notes for com.example.notes.
            assertEquals(item.title, openPopup(item).text.toString())
            closePopup()
        }
    }

    @Test
    fun aFreeUsersMusicPlayerSwitchOpensTheProScreenAndStaysOff() {
        openPopup()
        val music = app.getString(R.string.app_options_music)
        // The music option may sit behind the more row, which is opened only when the option isn't
        // already shown.
        if (shown(music) == null) tap(app.getString(R.string.button_more))
        var row: View = shown(music)!!
        // The row is captured before the tap so its switch can be checked afterwards.
        while (row.parent !is RecyclerView) row = row.parent as View
        tap(music)
        // A free user is sent to PurchaseProActivity; the switch stays unchecked, Mail is not
        // pinned and the pro status stays off.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(row.findViewById<CompoundButton>(R.id.compound_button).isChecked)
        assertFalse(launcher.dataRepository.pinnedSection.containsItem(mail))
        assertFalse(launcher.storage.proStatus.isPro)
    }

    @Test
    fun hidingAndAddingToFavoritesChangeTheHomeRowsAndUninstallAsksTheSystem() {
        // Hiding is behind "more" on the home page; a hidden app is no longer most used.
        openPopup(maps)
        assertNull(shown(app.getString(R.string.app_options_app_list_blacklist_add)))
        tap(app.getString(R.string.button_more))
        tap(app.getString(R.string.app_options_app_list_blacklist_add))
        // Only Mail remains on the home page, still in the most-used section.
        waitFor { layout(); homeApps() == listOf(HsiType.MOST_USED to "Mail") }

        openPopup()
        tap(app.getString(R.string.app_options_favorite))
        // Adding to favorites closes the popup and opens the favorites editor as a screen.
        assertNull(launcher.dialogManager.currentDialog)
        // The favorites editor opens on the favorites; back keeps them, and back again returns home.
        val editor = launcher.screenManager.currentScreen() as AddToFavoritesAction
        assertEquals(listOf<Any>(mail), editor.selectedItems)
        controller.get().onBackPressed()
        controller.get().onBackPressed()
        waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        // Mail now shows in the pinned section and no longer as most used.
        waitFor { layout(); homeApps() == listOf(HsiType.PINNED to "Mail") }

        openPopup()
        tap(app.getString(R.string.uninstall_drop_target_label))
        // Uninstall is handed to the system as ACTION_DELETE with a URI whose scheme-specific part
        // is the package name, and the popup closes.
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("com.example.mail", uninstall.data!!.schemeSpecificPart)
        assertFalse(launcher.dialogManager.isShowing)
    }

    @Test
    fun quickActionsListTheAppsShortcutAndNotificationWhoseReplyReachesItsRemoteInput() {
        // The builder takes the package from the test context, so mPackageName is set by
        // reflection to make the shortcut belong to Mail.
        val shortcut = ShortcutInfo.Builder(app, "compose").setShortLabel("Compose")
            .setActivity(mail.componentName()).setIntent(Intent(Intent.ACTION_SEND)).build()
        ReflectionHelpers.setField(shortcut, "mPackageName", "com.example.mail")
        shadowOf(app.getSystemService(LauncherApps::class.java)).addDynamicShortcut(shortcut)
        // FLAG_MUTABLE lets the typed reply be filled into the broadcast intent when it is sent.
        val reply = PendingIntent.getBroadcast(app, 0, Intent("com.example.mail.REPLY"), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("Lunch?")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("answer").setLabel("Reply").build()).build()).build()
        // The notification is posted for com.example.mail through the test listener, so Mail's
        // quick actions list it next to the shortcut.
        TestNotifications.post(TestNotifications.connectedListener(),
            TestNotifications.statusBarNotification("com.example.mail", 3, "Lunch?", notification))

        openQuickActions()
        assertNotNull(shown("Compose"))
        assertNotNull(shown("Lunch?"))
        val container = controller.get().container
        // The notification's RemoteInput action makes the quick actions show an inline reply box.
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.reply_box).visibility)
        container.findViewById<EditText>(R.id.reply_edit_text).setText("At noon")
        container.findViewById<View>(R.id.reply_button_send).performClick()
        layout()

        // Sending fires the reply PendingIntent exactly once; the broadcast's RemoteInput results
        // carry the typed text under the answer key, and the popup closes.
        val sent = shadowOf(app).broadcastIntents.single { it.action == "com.example.mail.REPLY" }
        assertEquals("At noon", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("answer").toString())
        assertFalse(launcher.dialogManager.isShowing)
    }
}
