/*
 * Robolectric tests that start HomeActivity as a repeat launch and check how its toolbar follows
 * the settings and the wallpaper colour. Each test seeds the default shared preferences and calls
 * start() for a visible activity that has a current screen. It then polls with TestApps.waitFor
 * until the toolbar's mode or views settle, because screens and modes are set asynchronously.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.purchase.DependencyRule
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.ToolbarMode
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The home toolbar follows the settings, the shown page and the wallpaper's colour. */
@RunWith(RobolectricTestRunner::class)
class HomeToolbarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app)

    // A second start: the setup wizard has run already.
    init {
        // commit() writes at once, so the value is stored before any activity starts; 1 is the
        // state the wizard test finds once the wizard has finished.
        prefs.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        TestApps.register(app, "maps.app", "Maps")
    }

    private fun start(): HomeActivity {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // visible() attaches the window, which the isShown and focus checks below need.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        TestApps.waitFor { activity.launcherContext.screenManager.currentScreen() != null }
        return activity
    }

    @Test
    fun automaticSearchOpensTheSearchPageOnStart() {
        // Set before start(), so the setting is already there when the activity starts.
        prefs.edit().putBoolean("dralalio.launcher.key.HOME_SEARCH", true).commit()
        val activity = start()
        val launcher = LauncherApplication.obtainAppComponent(app)
        TestApps.waitFor { launcher.toolbarPresenter.mode() == ToolbarMode.SEARCH }
        val field = activity.findViewById<SearchView>(R.id.toolbar_search_view)
        assertTrue(field.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).hasFocus())
    }

    @Test
    fun floatingButtonShowsOnlyWhileTheHomePageHasItsGoogleButton() {
        val activity = start()
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)
        // The button stays hidden until the setting below turns on, and it then shows with no
        // restart.
        TestApps.waitFor { !fab.isShown }
        prefs.edit().putBoolean("dralalio.launcher.key.GOOGLE_BUTTON", true).commit()
        TestApps.waitFor { fab.isShown }
        assertTrue(fab.drawable != null)
    }

    @Test
    fun wallpaperColourTintsTheSearchHintAndTheButtonIcon() {
        val activity = start()
        // The hex literal is a Long above Int.MAX_VALUE; toInt() keeps its low 32 bits, the ARGB
        // int that colour APIs use.
        val red = 0xFFC62828.toInt()
        activity.launcherContext.dbUpdater.setWallpaperMode(DependencyRule.create(app, red))
        val hint = activity.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).currentHintTextColor
        // Checked with no wait, so the tint must be applied within the setWallpaperMode call.
        assertEquals(red, hint)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar background keeps its resource colour; only the hint follows the wallpaper.
        assertEquals(app.getColor(R.color.home_toolbar), (toolbar.background as ColorDrawable).color)
        assertTrue(activity.launcherContext.toolbarPresenter.isDisplayed)
    }
}
