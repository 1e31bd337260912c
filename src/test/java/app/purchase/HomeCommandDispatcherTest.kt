/*
 * Robolectric tests of the home command bus: each builds the home activity, sends a HomeCommand
 * through the context's resultHolder or a new HomeCommandDispatcher bound to the activity, runs
 * the main looper and checks the window, the list, the search field or the saved files.
 */
package app.purchase

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeCommandDispatcherTest {
    // A second start: the setup wizard has run already.
    init {
        // Written with commit so the value is stored before the activity reads it; JUnit makes a
        // new instance per test, so this runs before each test.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }


    /**
     * setup() takes the activity through create, start and resume, started with the MAIN and HOME
     * intent a launcher receives.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    ).setup().get()

    /**
     * Runs what the commands queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The home window once its home page shows (showing it applies the status bar setting again). */
    private fun homePage(): HomeActivity = home().also { activity ->
        TestApps.waitFor { activity.launcherContext.screenManager.currentScreen() is HomeScreen }
    }

    @Test
    fun statusBarCommandsHideAndPeekTheBar() {
        val activity = homePage()
        // The component's bus, bound by the home window when it is created.
        val dispatcher = activity.launcherContext.platform.resultHolder
        dispatcher.sendCommand(HomeCommand.HIDE_STATUS_BAR)
        idle()
        assertTrue(activity.isStatusBarHidden)
        dispatcher.sendCommand(HomeCommand.PEEK_STATUS_BAR)
        idle()
        assertFalse(activity.isStatusBarHidden)
    }

    @Test
    fun smoothScrollToTopBringsTheListBackToItsFirstRow() {
        repeat(30) { TestApps.register(RuntimeEnvironment.getApplication(), "app$it.test", "App $it") }
        val activity = home()
        val launcher = activity.launcherContext
        // Waits until all 30 registered apps are loaded, so the picker below lists them.
        TestApps.waitFor { launcher.screenManager.currentScreen() is HomeScreen && launcher.lifecycleHelper.getActiveItems().size == 30 }
        // The favorites picker lists every app: more rows than the screen holds.
        launcher.screenManager.show(AddToFavoritesAction(launcher, null))
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        fun first(): Int {
            // Measured and laid out by hand at a fixed 1080 by 1920 size, so the visible position
            // reflects the latest scroll.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        TestApps.waitFor { list.adapter!!.itemCount > 30 }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        TestApps.waitFor { first() > 0 }
        launcher.platform.resultHolder.sendCommand(HomeCommand.SMOOTH_SCROLL_TO_TOP)
        // Each check advances the main looper by 100 ms, letting the smooth scroll step until row
        // 0 is first again.
        TestApps.waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); first() == 0 }
    }

    @Test
    fun smartReplyGoesIntoTheSearchFieldAndDataIsUsedOnce() {
        val activity = home()
        val dispatcher = HomeCommandDispatcher()
        dispatcher.bindActivity(activity)
        dispatcher.sendCommand(HomeCommand.INSERT_SMART_REPLY, "on my way")
        idle()
        val field = activity.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        assertEquals("on my way", field.text.toString())
        // Sent again without data, the command has nothing to insert.
        dispatcher.sendCommand(HomeCommand.INSERT_SMART_REPLY)
        idle()
        // Unchanged: the second command neither inserts again nor clears the field.
        assertEquals("on my way", field.text.toString())
    }

    @Test
    fun pendingCommandsRunWhenTheActivityIsBound() {
        val dispatcher = HomeCommandDispatcher()
        dispatcher.addPendingCommand(HomeCommand.HIDE_STATUS_BAR)
        // homePage waits until the home page has applied its own status bar setting, so the hidden
        // bar after the bind comes from the queued command.
        val activity = homePage()
        dispatcher.bindActivity(activity)
        idle()
        assertTrue(activity.isStatusBarHidden)
    }

    @Test
    fun screenshotCommandWritesThePng() {
        val activity = home()
        val dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        val dispatcher = HomeCommandDispatcher()
        dispatcher.bindActivity(activity)
        dispatcher.sendCommand(HomeCommand.MAKE_SCREENSHOT)
        var files: Array<File>? = null
        // Polls up to 50 times, about one second with the 20 ms sleeps, since the file may be
        // written off the main looper.
        for (i in 0 until 50) {
            idle()
            files = dir.listFiles { f -> f.name.startsWith("screenshot_") && f.length() > 0 }
            if (!files.isNullOrEmpty()) break
            Thread.sleep(20)
        }
        // If no file appeared, files stays null or empty and the check fails.
        assertEquals(1, files?.size)
    }
}
