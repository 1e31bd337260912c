package dralalio.launcher.details

import dralalio.launcher.applist.TestApps
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import app.purchase.AppItem
import app.purchase.CheckAppsChangedTask
import app.purchase.DetailsDialogModel
import app.purchase.HomeAdapter
import app.purchase.ReplaceableItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.TestNotifications
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.Callable
import java.util.concurrent.Executors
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The long-press popups of a home app: its quick actions and its details. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsPopupTest {
    // A second start: the setup wizard has run already.
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    private val launcher: LauncherContext by lazy { LauncherApplication.obtainAppComponent(app) }
    private val background = Executors.newSingleThreadExecutor()
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var list: RecyclerView
    private lateinit var mail: AppItem

    @Before
    fun startHomeWithAnApp() {
        registerApp("com.example.mail", "Mail")
        CheckAppsChangedTask(launcher, launcher.eventBus)
        waitFor { offMain { launcher.lifecycleHelper.getActiveItems() }.isNotEmpty() }
        mail = offMain { launcher.lifecycleHelper.getActiveItems().single() }
        offMain { launcher.dataRepository }
        controller = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        list = controller.get().findViewById(R.id.recycler_view)
        // The home page lists the app as a row.
        launcher.homeScreen.putHsi(ReplaceableItem(launcher, HomeAdapter.VIEW_TYPE_APP, mail, mail.itemId), true)
        layout()
    }

    @After
    fun tearDown() {
        launcher.dialogManager.replaceDialog(null)
        controller.pause().stop().destroy()
        app.onTerminate()
        background.shutdown()
    }

    private fun registerApp(pkg: String, label: String) {
        TestApps.register(app, pkg, label)
    }

    private fun <T> offMain(block: () -> T): T = background.submit(Callable { block() }).get()

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun layout() {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val container = controller.get().container
        container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun homeRow(): View {
        val index = launcher.homeScreen.hsiList().indexOfFirst { it is ReplaceableItem && it.item == mail }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun shown(text: String, root: View = controller.get().container): TextView? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root !is EditText && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shown(text, root.getChildAt(it)) }
        else -> null
    }

    /** A long press opens the quick actions; their app options row opens the details popup. */
    private fun openPopup(): EditText {
        openQuickActions()
        tap(app.getString(R.string.actions_app_options))
        assertTrue(launcher.dialogManager.currentDialog is DetailsDialogModel)
        return controller.get().container.findViewById(R.id.header_text_view)
    }

    private fun openQuickActions() {
        assertTrue(homeRow().performLongClick())
        waitFor { launcher.dialogManager.currentDialog is ActionsDialogModel && shown(app.getString(R.string.actions_app_options)) != null }
        layout()
    }

    private fun tap(text: String) {
        var view: View = shown(text)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        layout()
    }

    private fun closePopup() {
        launcher.dialogManager.dismiss(false)
        waitFor { controller.get().container.findViewById<View>(R.id.header_text_view) == null }
    }

    @Test
    fun longPressOpensThePopupAndRenameChangesTheLabelUntilAnEmptyNameRestoresIt() {
        val header = openPopup()
        assertEquals(mail.title, header.text.toString())
        val original = mail.title
        assertNotNull(shown(app.getString(R.string.uninstall_drop_target_label)))

        header.requestFocus()
        header.setText("Post")
        closePopup()
        waitFor { mail.title == "Post" }
        assertEquals("Post", offMain { launcher.database.appDao().findEntry(mail.getBinder().id).label })

        openPopup().apply { requestFocus(); setText("") }
        closePopup()
        waitFor { mail.title == original }
    }

    @Test
    fun hideAndFavoritesGoToTheirFeedsAndUninstallAsksTheSystem() {
        openPopup()
        tap(app.getString(R.string.app_options_favorite))
        assertTrue(launcher.dataRepository.favoritesSection.containsItem(mail))
        assertNull(launcher.dialogManager.currentDialog)

        // Hiding is behind "more" on the home page.
        openPopup()
        tap(app.getString(R.string.app_options_edit_favorites))
        openPopup()
        assertNull(shown(app.getString(R.string.app_options_app_list_blacklist_add)))
        tap(app.getString(R.string.button_more))
        tap(app.getString(R.string.app_options_app_list_blacklist_add))
        assertTrue(launcher.dataRepository.loader.containsItem(mail))

        openPopup()
        tap(app.getString(R.string.uninstall_drop_target_label))
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("com.example.mail", uninstall.data!!.schemeSpecificPart)
        assertFalse(launcher.dialogManager.isShowing)
    }

    @Test
    fun quickActionsListTheAppsShortcutAndNotificationWhoseReplyReachesItsRemoteInput() {
        val shortcut = ShortcutInfo.Builder(app, "compose").setShortLabel("Compose")
            .setActivity(mail.componentName()).setIntent(Intent(Intent.ACTION_SEND)).build()
        ReflectionHelpers.setField(shortcut, "mPackageName", "com.example.mail")
        shadowOf(app.getSystemService(LauncherApps::class.java)).addDynamicShortcut(shortcut)
        val reply = PendingIntent.getBroadcast(app, 0, Intent("com.example.mail.REPLY"), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("Lunch?")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("answer").setLabel("Reply").build()).build()).build()
        TestNotifications.post(TestNotifications.connectedListener(),
            TestNotifications.statusBarNotification("com.example.mail", 3, "Lunch?", notification))

        openQuickActions()
        assertNotNull(shown("Compose"))
        assertNotNull(shown("Lunch?"))
        val container = controller.get().container
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.reply_box).visibility)
        container.findViewById<EditText>(R.id.reply_edit_text).setText("At noon")
        container.findViewById<View>(R.id.reply_button_send).performClick()
        layout()

        val sent = shadowOf(app).broadcastIntents.single { it.action == "com.example.mail.REPLY" }
        assertEquals("At noon", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("answer").toString())
        assertFalse(launcher.dialogManager.isShowing)
    }
}
