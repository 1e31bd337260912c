/*
 * Checks HomeActivity's behaviour as the device's home screen: its views, home and back handling,
 * touch gestures on the floating button, window insets and status-bar hiding. Each test starts the
 * activity through start(), which first checks that the manifest resolves the home intent to
 * HomeActivity. It then sets the activity up, gives it window focus and drains the main looper.
 * The init block writes preferences before any activity exists, so every test sees a finished
 * setup wizard and the floating button enabled. Touches are built as MotionEvents sent straight to
 * a view, and insets are dispatched by hand to the root view.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.graphics.Insets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import android.view.ViewConfiguration
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    // A second start: the setup wizard has run already.
    init {
        // JUnit builds a new instance per test, so these values are written, synchronously through
        // commit, before every start().
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1)
            // The home page's floating button is its Google button, shown while the setting is on.
            .putBoolean("dralalio.launcher.key.GOOGLE_BUTTON", true).commit()
    }


    /**
     * setPackage limits resolution to this app, so resolveActivity returns the launcher's own home
     * activity.
     */
    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .setPackage(RuntimeEnvironment.getApplication().packageName)

    private fun start(): ActivityController<HomeActivity> {
        // The manifest's HOME activity is the one the system would start.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(homeIntent(), 0)!!
        assertEquals(HomeActivity::class.java.name, info.activityInfo.name)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, homeIntent()).setup().visible()
        // Focus is given as the system would once the window shows. The looper is then drained so
        // that posted work settles before assertions.
        controller.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    @Test
    fun startsWithToolbarSearchButtonAndList() {
        val activity = start().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown)
        assertTrue(toolbar.findViewById<SearchView>(R.id.toolbar_search_view).isShown)
        assertTrue(activity.findViewById<FloatingActionButton>(R.id.large_fab).isShown)
        assertTrue(activity.findViewById<RecyclerView>(R.id.recycler_view).isShown)
        assertTrue(activity.supportActionBar != null)
    }

    @Test
    fun homePressWhileShownClosesSearch() {
        val controller = start()
        val search = controller.get().findViewById<SearchView>(R.id.toolbar_search_view)
        search.setQuery("maps", false)
        // A plain home intent while home is shown counts as a home press, which must clear the
        // search query.
        controller.newIntent(homeIntent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", search.query.toString())
    }

    @Test
    fun homeIntentThatBringsTaskToFrontKeepsSearch() {
        val controller = start()
        val search = controller.get().findViewById<SearchView>(R.id.toolbar_search_view)
        search.setQuery("maps", false)
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT, the intent only brings the task forward, and the
        // query must stay.
        controller.newIntent(homeIntent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        assertEquals("maps", search.query.toString())
    }

    @Test
    fun backNeverLeavesHomeAndClosesSearch() {
        val controller = start()
        val activity = controller.get()
        val search = activity.findViewById<SearchView>(R.id.toolbar_search_view)
        search.setQuery("maps", false)
        // The first back only clears the search.
        activity.onBackPressed()
        assertEquals("", search.query.toString())
        // A second back on the bare home page must still not finish the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun flingOnButtonIsWatchedWithoutBreakingTheButton() {
        val activity = start().get()
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)
        var clicks = 0
        val click = View.OnClickListener { clicks++ }
        // A tap still clicks: the gesture watcher only looks at the events.
        tap(fab)
        // An upward fling from the button, as a finger would do it.
        fling(fab, dy = -fab.height * 3f)
        assertTrue(fab.isShown)
        assertFalse(activity.isFinishing)
        // The listener is set only after the earlier gestures, so exactly one click from the final
        // tap shows the button still clicks normally.
        fab.setOnClickListener(click)
        tap(fab)
        assertEquals(1, clicks)
    }

    @Test
    fun windowInsetsMoveGuidelinesAndShowBottomScrimOverLargeNavigationBar() {
        val activity = start().get()
        val root = activity.findViewById<View>(R.id.root_view)
        // 24px top and 96px bottom insets, standing for a status bar and a three-button navigation
        // bar.
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 96)).build()
        root.dispatchApplyWindowInsets(insets)
        shadowOf(Looper.getMainLooper()).idle()
        val top = activity.findViewById<Guideline>(R.id.guideline_top).layoutParams as ConstraintLayout.LayoutParams
        val bottom = activity.findViewById<Guideline>(R.id.guideline_bottom).layoutParams as ConstraintLayout.LayoutParams
        // Each guideline takes the matching inset exactly: guideBegin from the top inset, guideEnd
        // from the bottom one.
        assertEquals(24, top.guideBegin)
        assertEquals(96, bottom.guideEnd)
        // 96px is more than a gesture bar (32dp at mdpi), so the bottom scrim shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrim_view_bottom).visibility)
        // A gesture bar gets no scrim.
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 16)).build())
        shadowOf(Looper.getMainLooper()).idle()
        // With a 16px bottom inset, below the gesture-bar size, the bottom scrim must hide again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrim_view_bottom).visibility)
    }

    @Test
    fun hideStatusBarPreferenceHidesItAndKeepsItHiddenOnTheHomePage() {
        val controller = start()
        val activity = controller.get()
        val launcher = activity.launcherContext
        dralalio.launcher.applist.TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        assertFalse(activity.isStatusBarHidden)
        // commit is synchronous, and the activity must react to the change at once, with no looper
        // idle.
        activity.launcherContext.prefs.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        assertTrue(activity.isStatusBarHidden)
        // On the search page a bar swiped in stays; back on the home page it hides again.
        activity.findViewById<SearchView>(R.id.toolbar_search_view).findViewById<View>(androidx.appcompat.R.id.search_src_text).requestFocus()
        assertTrue(launcher.screenManager.currentScreen() !is app.purchase.HomeScreen)
        // A visibility report without SYSTEM_UI_FLAG_FULLSCREEN means the status bar is showing
        // again.
        activity.systemBars.onVisibilityChanged(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        assertFalse(activity.isStatusBarHidden)
        activity.onBackPressed()
        dralalio.launcher.applist.TestApps.waitFor { launcher.screenManager.currentScreen() is app.purchase.HomeScreen }
        assertTrue(activity.isStatusBarHidden)
        // The user swipes the bar in; the home window hides it again.
        activity.systemBars.onVisibilityChanged(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        // The same report on the home page must end with the bar hidden again.
        assertTrue(activity.isStatusBarHidden)
        activity.launcherContext.prefs.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false).commit()
        // Turning the preference off must show the bar right away.
        assertFalse(activity.isStatusBarHidden)
    }

    @Test
    fun longPressOnTheButtonStartsTheVoiceAssistant() {
        val activity = start().get()
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)
        // The button must be on screen before it is pressed, since the screen appears
        // asynchronously.
        TestApps.waitFor { activity.launcherContext.screenManager.currentScreen() != null && fab.isShown }
        val t = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fab.width / 2f, fab.height / 2f, 0))
        // The clock moves 100 ms past the long-press timeout with no ACTION_UP sent, so the long
        // press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }

    @Test
    fun theListsFirstRowShowsWholeBelowTheToolbar() {
        val activity = start().get()
        val root = activity.findViewById<View>(R.id.root_view)
        // The insets are applied before the list is laid out, so the toolbar's position already
        // reflects the 24px top inset.
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build())
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Each poll measures and lays out the root again at 1080x1920 until the list has rows.
        TestApps.waitFor {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            list.childCount > 0
        }
        assertTrue(list.getChildAt(0).top >= activity.findViewById<Toolbar>(R.id.toolbar).bottom)
    }

    /**
     * Down and up at the view's centre, 50 ms apart and at the same point, so the pair stays
     * within touch slop and well short of the long-press timeout.
     */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves in four steps 10 ms apart, each a quarter of dy, then lifts at t+50 at the full
     * distance. With dy -300 the moves reach y-75, y-150, y-225 and y-300, a fast upward swipe.
     */
    private fun fling(view: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..4) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
