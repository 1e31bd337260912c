/*
 * Exercises notification dots and the long-press quick actions on home app rows, with native
 * graphics. Setup registers Mail and Maps, starts home, waits for both apps and inserts them into
 * favorites by title. Each test connects a listener through TestNotifications, posts or removes
 * notifications, and reads the UI back through helpers. dots lays out the list and maps each
 * package to its dot's visibility, shown searches the visible view tree for exact text, and row
 * climbs to the RecyclerView child. tearDown closes dialogs, disconnects, and takes down every
 * opened activity in reverse order.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import app.purchase.AppHolder
import app.purchase.AppItem
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.notification.TestNotifications.post
import dralalio.launcher.notification.TestNotifications.remove
import dralalio.launcher.notification.TestNotifications.statusBarNotification
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.tap
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

/** Notification dots on the home page's app rows, the dots switch of the settings, and notifications in the quick actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeDotsTest : LauncherTest() {
    /**
     * Rebuilt in setup for each test. The dots-switch test pauses it and restarts it around the
     * settings screen.
     */
    private lateinit var home: ActivityController<HomeActivity>
    /**
     * Holds every activity controller started, so tearDown can close each one; the dots test adds
     * settings here.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * A plain Mail notification with id 3, the same id that chatWithReply(3) uses.
     */
    private val chat = statusBarNotification("com.example.mail", 3, "Lunch?")

    @Before
    fun startHomeWithTwoFavorites() {
        TestApps.register(app, "com.example.mail", "Mail")
        TestApps.register(app, "com.example.maps", "Maps")
        home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        opened += home
        // Waits until a screen exists and both registered apps are active, before they can be
        // inserted.
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().size == 2 }
        // Sorting by title fixes the insert order: Mail before Maps.
        launcher.dataRepository.favoritesSection.insertAll(launcher.lifecycleHelper.getActiveItems().sortedBy { it.title.toString() })
    }

    @After
    fun tearDown() {
        launcher.dialogManager.replaceDialog(null)
        TestNotifications.disconnect()
        // Each step runs in runCatching, so a step that throws for one activity does not stop the
        // other steps or activities from closing.
        opened.reversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
    }

    /**
     * Runs only tasks that are already due on the main looper; delayed tasks wait. That is why the
     * posting-while-open test advances the clock itself.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Each home app row's package and whether its dot shows. */
    private fun dots(): Map<String, Boolean> {
        val list = home.get().findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // dot!! expects every AppHolder to have a dot view; item is cast to AppItem to read its
        // package.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AppHolder>()
            .associate { (it.item as AppItem).componentName().packageName to (it.dot!!.visibility == View.VISIBLE) }
    }

    /**
     * Depth-first search from the activity's container. Any view that is not VISIBLE hides its
     * whole subtree, so text in a closed dialog is not found. Returns the first TextView whose
     * text matches exactly, or null.
     */
    private fun shown(text: String, root: View = home.get().container): TextView? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shown(text, root.getChildAt(it)) }
        else -> null
    }

    /** Long-presses the Mail row and tells whether its quick actions list the notification. */
    private fun quickActionsListChat(): Boolean {
        openQuickActions()
        val listed = shown("Lunch?") != null
        // Closing the dialog and idling lets the next call open a fresh one.
        launcher.dialogManager.replaceDialog(null)
        idle()
        return listed
    }

    private fun openQuickActions() {
        val list = home.get().findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { (list.getChildViewHolder(it) as? AppHolder)?.title?.text == "Mail" }.performLongClick()
        // Ready once the actions dialog is current and its options label is on screen, so its rows
        // are bound before a test reads them.
        TestApps.waitFor { launcher.dialogManager.currentDialog is ActionsDialogModel && shown(app.getString(R.string.actions_app_options)) != null }
    }

    /** Taps the empty card of the open quick actions, which shows [caption], and closes them. */
    private fun tapEmptyCard(caption: Int) {
        var view: View = shown(app.getString(caption))!!
        // Climbs from the caption's TextView to the RecyclerView's direct child, the row that
        // takes the click.
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        launcher.dialogManager.replaceDialog(null)
        idle()
    }

    /** A Mail notification whose Reply action (with [choices]) sends the broadcast "reply.[id]". */
    private fun chatWithReply(id: Int, text: String, vararg choices: String): android.service.notification.StatusBarNotification {
        // The request code id keeps each reply PendingIntent distinct. FLAG_MUTABLE lets the
        // RemoteInput results be filled in when it is sent.
        val intent = PendingIntent.getBroadcast(app, id, Intent("reply.$id"), PendingIntent.FLAG_MUTABLE)
        // replySent reads the reply back under the results key "answer".
        val input = RemoteInput.Builder("answer").setLabel("Reply").setChoices(choices).build()
        val notification = Notification.Builder(app, "chat").setContentText(text).setSmallIcon(android.R.drawable.stat_notify_chat)
            .addAction(Notification.Action.Builder(null, "Reply", intent).addRemoteInput(input).build()).build()
        return statusBarNotification("com.example.mail", id, text, notification)
    }

    /** The quick actions' row that shows [text]. */
    private fun row(text: String): View {
        var view: View = shown(text)!!
        // The same climb as in tapEmptyCard, but it returns the row so a test can look inside it.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** The reply text the app of the last broadcast "reply.[id]" got through its RemoteInput. */
    private fun replySent(id: Int): CharSequence? = shadowOf(app).broadcastIntents.lastOrNull { it.action == "reply.$id" }
        ?.let { RemoteInput.getResultsFromIntent(it)?.getCharSequence("answer") }

    @Test
    fun theUserPicksOneOfTwoNotificationsAndAnswersItByTypingThenByAChoice() {
        val listener = TestNotifications.connectedListener()
        post(listener, chatWithReply(3, "Lunch?"))
        post(listener, chatWithReply(4, "Dinner?", "Yes", "No"))
        // dots() idles and lays out the list, so Mail's row exists for the long press.
        dots()
        val replyBox = { home.get().findViewById<View>(R.id.reply_box) }

        openQuickActions()
        // The reply box stays hidden until a reply action is picked.
        assertEquals(View.GONE, replyBox().visibility)
        // action_1_text is the row's first action, the Reply that chatWithReply adds.
        row("Lunch?").findViewById<View>(R.id.action_1_text).performClick()
        TestApps.waitFor { replyBox().visibility == View.VISIBLE }
        home.get().findViewById<EditText>(R.id.reply_edit_text).setText("On my way")
        home.get().findViewById<View>(R.id.reply_button_send).performClick()
        idle()
        assertEquals("On my way", replySent(3)?.toString())
        // Only notification 3's intent has fired; notification 4 has no reply yet.
        assertEquals(null, replySent(4))

        openQuickActions()
        row("Dinner?").findViewById<View>(R.id.action_1_text).performClick()
        // Notification 4 has choices, so picking its Reply shows them. Tapping Yes fills in the
        // reply, and send fires it.
        TestApps.waitFor { shown("Yes") != null }
        assertNotNull(shown("No"))
        shown("Yes")!!.performClick()
        idle()
        home.get().findViewById<View>(R.id.reply_button_send).performClick()
        idle()
        assertEquals("Yes", replySent(4)?.toString())
    }

    @Test
    fun aNotificationsMenuDismissesIt() {
        val listener = TestNotifications.connectedListener()
        // The dismissal must empty the shadow listener's active list, so chat is added there as
        // well as posted.
        shadowOf(listener).addActiveNotification(chat)
        post(listener, chat)
        dots()
        openQuickActions()
        row("Lunch?").performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Runs the popup's first item, which the assertion expects to cancel the notification.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        assertEquals(0, listener.activeNotifications.size)
    }

    @Test
    fun aNotificationPostedWhileTheQuickActionsAreOpenShowsInThem() {
        val listener = TestNotifications.connectedListener()
        post(listener, chat)
        dots()
        openQuickActions()
        post(listener, statusBarNotification("com.example.mail", 5, "Tea?"))
        // The popup waits 400 ms for more changes before it refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        // A plain idle() would not run the delayed refresh, so the clock is advanced first.
        TestApps.waitFor { shown("Tea?") != null }
        assertNotNull(shown("Lunch?"))
    }

    @Test
    fun quickActionsWithoutNotificationsShowTheEmptyCardThatAsksForAccessAndDots() {
        dots()
        openQuickActions()
        // Without listener access, a tap on the empty card opens the notification-listener
        // settings.
        tapEmptyCard(R.string.actions_empty_state_notifications_disabled)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Access granted but dots off: a tap turns the dots on.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
        launcher.notificationCenter.notificationDots = false
        openQuickActions()
        tapEmptyCard(R.string.actions_empty_state_notifications_disabled)
        assertEquals(true, launcher.notificationCenter.notificationDots)
        openQuickActions()
        // With access granted and dots on, the empty card shows the plain empty-state text.
        assertNotNull(shown(app.getString(R.string.actions_empty_state)))
    }

    @Test
    fun postedNotificationPutsADotOnItsHomeRowAndRemovingItClearsDotAndQuickActions() {
        // Both rows start without dots, before any listener connects.
        assertEquals(mapOf("com.example.mail" to false, "com.example.maps" to false), dots())
        val listener = TestNotifications.connectedListener()
        post(listener, chat)
        assertEquals(mapOf("com.example.mail" to true, "com.example.maps" to false), dots())
        assertEquals(true, quickActionsListChat())

        // Removing the notification clears both the dot and the quick actions entry.
        remove(listener, chat)
        assertEquals(mapOf("com.example.mail" to false, "com.example.maps" to false), dots())
        assertEquals(false, quickActionsListChat())
    }

    @Test
    fun dotsSwitchedOffInSettingsTakeTheDotOffHome() {
        post(TestNotifications.connectedListener(), chat)
        assertEquals(true, dots()["com.example.mail"])

        home.get().onBackPressed()
        // Back on home starts settings. The intent is taken from the shadow before home is paused
        // and stopped.
        val intent = shadowOf(home.get()).nextStartedActivity
        home.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().visible().also { opened += it }.get()
        // The dots switch is tapped only after this entry; BatchingTest takes the same path to its
        // switch.
        tap(settings, "KEY_SCREEN_FEATURE")
        tap(settings, "dralalio.launcher.key.NOTIFICATION_DOTS")
        settings.finish()
        // The dots are read only after home is restarted and resumed with the new setting.
        home.restart().resume()
        assertEquals(mapOf("com.example.mail" to false, "com.example.maps" to false), dots())
    }

}
