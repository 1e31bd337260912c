/*
 * Checks, under Robolectric, that the application built from the manifest hands out one shared
 * component, and that its theme, font and analytics services follow saved preferences and dialog
 * clicks. The init block writes the boot state before any property is read, so the app starts as a
 * second run. The default night mode is captured when the test object is built and restored after
 * each test, because the theme test changes that global AppCompat value. The two dialog tests
 * start a HOME activity and open a dialog, then let the main looper run with settle. They then
 * find a visible button or row by its text and click it.
 */
package dralalio.launcher

import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {
    // A second start: the setup wizard has run already.
    init {
        // commit writes synchronously, so the value is stored before the application or any test
        // reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * Read once per test instance, before any test changes it; restoreNightMode puts this value
     * back.
     */
    private val nightMode = AppCompatDelegate.getDefaultNightMode()

    @After
    fun restoreNightMode() = AppCompatDelegate.setDefaultNightMode(nightMode)

    @Test
    fun startsFromManifestAndBuildsOneComponent() {
        assertTrue(LauncherApplication.isInitialized)
        // Every call must return the same object, and a value written through its prefs must be
        // readable through a later lookup, so the component is built once and shared.
        val component = LauncherApplication.obtainAppComponent(app)
        assertSame(component, LauncherApplication.obtainAppComponent(app))
        assertTrue(component is ServiceContainer)
        component.prefs.edit().putString("k", "v").commit()
        assertEquals("v", LauncherApplication.obtainAppComponent(app).prefs.getString("k", null))

        // The dialog is shown through a fresh lookup and read back through the earlier reference,
        // so both must reach the same dialog manager.
        LauncherApplication.obtainAppComponent(app).dialogManager.showDialog { setTitle("Hello") }
        assertEquals("Hello", (component.dialogManager.currentDialog as dralalio.launcher.dialog.ConfirmDialog).title)
    }

    @Test
    fun themeControllerAppliesTheSavedBackgroundAndTextModes() {
        // Both modes are saved before the component is read below; the night mode and dark-text
        // overlay checked afterwards follow from these values.
        @Suppress("DEPRECATION")
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 2)
            .putInt("dralalio.launcher.key.DARK_TEXT_MODE", 2)
            .commit()
        val theme = LauncherApplication.obtainAppComponent(app).dbUpdater

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(theme.isDarkTextEnabled)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText, theme.themeOverlay)
        assertEquals(app.getString(R.string.text_color_dark), theme.textColorSummary.toString())
    }

    @Test
    fun fontDialogSwitchesFromTheBundledFontToTheSystemFont() {
        // A HOME intent aimed at this package, driven through create, start and resume and made
        // visible, so the activity's container is attached and can be searched.
        val controller = Robolectric.buildActivity(
            HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName),
        ).setup().visible()
        val activity = controller.get()
        val fonts = activity.launcherContext.textManager
        // With no font change yet it resolves to a bundled typeface, distinct from
        // Typeface.DEFAULT and named "Default".
        val bundled = fonts.resolveTypeface(null)
        assertNotNull(bundled)
        assertNotEquals(Typeface.DEFAULT, bundled)
        assertEquals("Default", fonts.getFontDisplayName())

        fonts.showFontSettings(activity.launcherContext)
        settle()
        // The click goes to the list row, not the label: row climbs from the TextView to the
        // RecyclerView's direct child.
        row(activity.container, "System").performClick()
        settle()

        assertFalse(activity.launcherContext.dialogManager.isShowing)
        // Picking System stores FONT_TYPE as 0 (the -1 fallback would mean it was never written),
        // closes the dialog and switches the resolved typeface to Typeface.DEFAULT.
        assertEquals(0, activity.launcherContext.prefs.getInt("dralalio.launcher.key.FONT_TYPE", -1))
        assertEquals(Typeface.DEFAULT, fonts.resolveTypeface(null))
        assertEquals("System", fonts.getFontDisplayName())
        controller.pause().stop().destroy()
    }

    @Test
    fun analyticsDialogTurnsCollectionOffAndBackOn() {
        val controller = Robolectric.buildActivity(
            HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName),
        ).setup().visible()
        val activity = controller.get()
        val analytics = activity.launcherContext.analytics
        // On a second start collection is on until the user turns it off.
        assertTrue(analytics.isAnalyticsEnabled())

        analytics.showAnalyticsDialog(activity.launcherContext)
        settle()
        find(activity.container, app.getString(R.string.button_disable))!!.performClick()
        settle()
        assertFalse(analytics.isAnalyticsEnabled())

        // With collection off, the same dialog offers keep-disabled and enable buttons, which
        // shows the new state was read back.
        analytics.showAnalyticsDialog(activity.launcherContext)
        settle()
        assertNotNull(find(activity.container, app.getString(R.string.button_keep_disabled)))
        find(activity.container, app.getString(R.string.button_enable))!!.performClick()
        settle()
        assertTrue(analytics.isAnalyticsEnabled())
        controller.pause().stop().destroy()
    }

    /**
     * Runs main-looper work scheduled up to two seconds ahead, so posted callbacks and delayed
     * dialog changes finish before the next lookup.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Depth-first search for a visible TextView whose text matches exactly; a hidden view cuts off
     * its whole subtree, so labels in a dismissed dialog are not found.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun row(root: View, text: String): View {
        var view: View = find(root, text)!!
        // Climbs to the RecyclerView's direct child, which carries the row's click listener; it
        // throws if the text is missing or not inside a RecyclerView.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }
}
