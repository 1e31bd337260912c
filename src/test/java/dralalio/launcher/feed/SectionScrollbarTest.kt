/*
 * Tests the section scrollbar that wraps the home list, using synthetic touches on the rightmost
 * pixel column of the ScrollbarView. Twenty-two apps are registered whose labels start with a
 * digit, an accented letter and A to T. All of them are pinned as favorites so the list is longer
 * than the screen. After each touch the main looper is idled and the frame or list is measured and
 * laid out again at its current size, so visible positions reflect any jump.
 */
package dralalio.launcher.feed

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AppItem
import app.purchase.ReplaceableItem
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The section scrollbar over the home list: its letters come from the apps' labels, a touch jumps the list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SectionScrollbarTest : LauncherTest() {
    /**
     * Twenty-two unique labels. The package names come from the list index: "1Password" is
     * com.example.app0 and "Tango" is com.example.app21.
     */
    private val labels = listOf("1Password", "Alpha", "Bravo", "Charlie", "Delta", "Echo", "École", "Foxtrot", "Golf",
        "Hotel", "India", "Juliet", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango")

    /** The apps installed, then the HOME start, once its page and app list have loaded. */
    private fun startHome(): HomeActivity {
        labels.forEach { TestApps.register(app, "com.example.app${labels.indexOf(it)}", it) }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        // Polls until all 22 apps are active.
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().size == labels.size }
        return activity
    }

    private fun touch(view: View, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        // This is android.view.MotionEvent. Down and event time are equal, and x sits one pixel
        // inside the right edge.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width - 1f, y, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun touchingTheLastLetterJumpsTheListThereAndHoldsItsScrollUntilReleased() {
        val activity = startHome()
        val apps = launcher.lifecycleHelper.getActiveItems().sortedBy { it.title }
        // Digits go under "#", an accent under its plain letter.
        assertEquals("#", apps.first { it.title == "1Password" }.section.label)
        assertEquals("E", apps.first { it.title == "École" }.section.label)

        // Pinning every app fills the home page with rows beyond the screen, which gives the
        // scrollbar something to jump through.
        launcher.dataRepository.favoritesSection.insertAll(apps)
        assertEquals("the letters show on the home page", true, launcher.scrollbarPresenter.scrollbarVisibleData.value)
        val frame = activity.findViewById<ScrollbarView>(R.id.scroll_view)
        val list = frame.findViewById<RecyclerView>(R.id.recycler_view)
        ShadowLooper.idleMainLooper()
        // Re-laying out at the frame's own size lets the list bind the newly inserted rows.
        frame.measure(View.MeasureSpec.makeMeasureSpec(frame.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.height, View.MeasureSpec.EXACTLY))
        frame.layout(frame.left, frame.top, frame.right, frame.bottom)
        // Tango's index in `hsiList()` serves as its adapter position; a null holder means it is
        // not laid out.
        val tango = launcher.homeScreen.hsiList().indexOfFirst { it is ReplaceableItem && (it.item as AppItem).title == "Tango" }
        assertNull("Tango is below the screen at first", list.findViewHolderForAdapterPosition(tango))

        // Down at the bottom of the track: the last section, T.
        touch(frame, MotionEvent.ACTION_DOWN, frame.height - 1f)
        assertFalse("the list holds still while the scrollbar is dragged", list.layoutManager!!.canScrollVertically())
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        // Laid out again so the jump is applied before the holder lookup.
        list.layout(list.left, list.top, list.right, list.bottom)
        assertNotNull("the list jumped to Tango", list.findViewHolderForAdapterPosition(tango))
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)

        touch(frame, MotionEvent.ACTION_UP, frame.height - 1f)
        // Releasing the touch gives scrolling back to the list.
        assertTrue(list.layoutManager!!.canScrollVertically())
    }

    @Test
    fun aDoubleTapOnTheScrollbarTakesTheListBackToTheTop() {
        val activity = startHome()
        launcher.dataRepository.favoritesSection.insertAll(launcher.lifecycleHelper.getActiveItems())
        val frame = activity.findViewById<ScrollbarView>(R.id.scroll_view)
        val list = frame.findViewById<RecyclerView>(R.id.recycler_view)
        ShadowLooper.idleMainLooper()
        frame.measure(View.MeasureSpec.makeMeasureSpec(frame.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.height, View.MeasureSpec.EXACTLY))
        frame.layout(frame.left, frame.top, frame.right, frame.bottom)
        // Lays out the list and returns the first visible adapter position, where 0 means the top.
        fun firstShown(): Int {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.right, list.bottom)
            return (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }

        // The first tap on the last letter jumps the list down there; a second 100 ms later takes it back up.
        val start = SystemClock.uptimeMillis()
        // Each tap is a DOWN and an UP with the same timestamp; the second tap is sent 100 ms
        // after the first.
        fun tap(at: Long) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            frame.dispatchTouchEvent(MotionEvent.obtain(at, at, it, frame.width - 1f, frame.height - 1f, 0))
            ShadowLooper.idleMainLooper()
        }
        tap(start)
        assertTrue("the first tap jumped the list", firstShown() > 0)
        tap(start + 100)
        assertEquals("the double tap took the list to the top", 0, firstShown())
    }
}
