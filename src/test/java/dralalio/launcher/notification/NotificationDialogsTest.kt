/*
 * Drives a Robolectric home activity through two dialogs: the log that the search command
 * "/notifications" opens, listing removed notifications with their reason, and the dialog shown
 * when the lock-screen accessibility service is enabled in the system settings but no instance of
 * it runs. Each test gets a fresh activity, built while the test object is constructed, and works
 * through its launcher context. tearDown then closes any dialog, disconnects the test notification
 * listener and destroys the activity, so that no state carries into the next test.
 */
package dralalio.launcher.notification

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.R
import dralalio.launcher.lock_screen.LockScreenService
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationDialogsTest {
    /**
     * Init blocks and property initializers run in declaration order, and this block comes first,
     * so the boot-state preference is already written when HomeActivity is built below.
     */
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as the system starts a launcher (ACTION_MAIN with CATEGORY_HOME); setup() takes it
     * through create, start and resume, and visible() attaches its window so that shown() can find
     * views by their visibility.
     */
    private val controller = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
    private val launcher = controller.get().launcherContext

    @After
    fun tearDown() {
        launcher.dialogManager.replaceDialog(null)
        // The listener is reached through NotificationListener.getInstance(), so one left
        // connected would keep its notifications into the next test.
        TestNotifications.disconnect()
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first search of the view tree for a visible TextView whose text equals text; a view
     * that is not VISIBLE hides its whole subtree, children are tried in order and the first match
     * wins, else null.
     */
    private fun shown(text: String, view: View = controller.get().container): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(text, view.getChildAt(it)) }
        else -> null
    }

    /** The search's secret command "/notifications" shows the log of the notifications removed, with their reason. */
    @Test
    fun notificationsCommandShowsTheLogOfRemovedNotifications() {
        val listener = TestNotifications.connectedListener()
        val sbn = TestNotifications.statusBarNotification("com.example.chat", 7, "Ann: hi")
        TestNotifications.post(listener, sbn)
        // The removal goes in with REASON_CANCEL, whose value is 2; that number is the "(2)" the
        // log line must contain below.
        TestNotifications.remove(listener, sbn)
        // The search opens once the home list shows its first page.
        dralalio.launcher.applist.TestApps.waitFor { launcher.screenManager.currentScreen() != null }
        val search = controller.get().findViewById<SearchView>(R.id.toolbar_search_view)
        // Focusing the query field is what switches the toolbar into SEARCH mode; the wait below
        // makes sure the mode has changed before the query is submitted.
        search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).requestFocus()
        dralalio.launcher.applist.TestApps.waitFor { launcher.toolbarPresenter.mode() == common.ToolbarMode.SEARCH }
        // The second argument submits the query, as pressing enter would.
        search.setQuery("/notifications", true)

        // The command leaves a ConfirmDialog as the current dialog; the cast fails the test if
        // another kind of dialog is shown.
        val log = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.dialog_notif_log_title), log.title.toString())
        assertTrue(log.message.toString(), log.message!!.contains("com.example.chat - Ann: hi (2)"))
    }

    /** The lock-screen service is on in the system settings but not running: the help link is the maker's page. */
    @Test
    fun brokenLockServiceDialogLinksTheManufacturersHelpPage() {
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "${app.packageName}/${LockScreenService::class.java.name}")
        // No LockScreenService instance runs in the test, so the lock attempt meets a service that
        // is enabled but not running.
        launcher.lockScreenManager.tryLock()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The !! works as an assertion: the test fails with a NullPointerException if the title is
        // not on screen.
        shown(app.getString(R.string.accessibility_service_broken_title))!!

        shown(app.getString(R.string.dialog_notifications_broken_button_link))!!.performClick()
        // nextStartedActivity pops the intent that the link click started.
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Robolectric's maker is not one with its own page.
        assertEquals("https://dontkillmyapp.com/general", page.dataString)
    }
}
