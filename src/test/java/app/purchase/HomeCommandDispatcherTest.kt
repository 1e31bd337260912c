package app.purchase

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeCommandDispatcherTest {
    // A second start: the setup wizard has run already.
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }


    private fun home(): HomeActivity = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    ).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun statusBarCommandsHideAndPeekTheBar() {
        val activity = home()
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
        assertEquals("on my way", field.text.toString())
    }

    @Test
    fun pendingCommandsRunWhenTheActivityIsBound() {
        val dispatcher = HomeCommandDispatcher()
        dispatcher.addPendingCommand(HomeCommand.HIDE_STATUS_BAR)
        val activity = home()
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
        for (i in 0 until 50) {
            idle()
            files = dir.listFiles { f -> f.name.startsWith("screenshot_") && f.length() > 0 }
            if (!files.isNullOrEmpty()) break
            Thread.sleep(20)
        }
        assertEquals(1, files?.size)
    }
}
