/*
 * Checks that the Look settings page draws a preview of the launcher's own home row and redraws it
 * when its settings change. The test lists the launcher's home activity as an app, starts the home
 * activity and waits for loading off the main thread. It then opens settings with Back and taps
 * rows through tap from SettingsRows. The preview is checked in order: its label and icon as first
 * shown, the label hidden by the switch, and the icon swapped for the dots pack's dot. Native
 * graphics mode makes drawing the icon into a bitmap produce real pixels.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.purchase.LookSettingsFragment
import app.purchase.PreviewApp
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.icon.DotsIconPack
import dralalio.launcher.icon.IconBitmap
import dralalio.launcher.icon.IconData
import dralalio.launcher.icon.IconPackInfo
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Look page of the settings window draws a home row as its preview and follows its settings (labels, icon pack). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LookPreviewTest : LauncherTest() {
    /**
     * The page shown is the container's last child; earlier pages stay beneath it.
     */
    private fun page(settings: SettingsActivity) =
        settings.container.getChildAt(settings.container.childCount - 1) as ViewGroup

    @Test
    fun lookPagePreviewsTheLaunchersRowAndHidesItsLabelWithTheSetting() {
        // The launcher's own home activity is in the app list, as on a device.
        TestApps.listActivity(app, app.packageManager.getActivityInfo(PreviewApp.componentName, PackageManager.GET_META_DATA))
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()
        // The start loads the app list off the main thread; the home page shows once it is in.
        TestApps.waitFor { launcher.screenManager.currentScreen() != null && launcher.lifecycleHelper.getActiveItems().any { it.componentName() == PreviewApp.componentName } }
        // single also asserts that the launcher's row appears exactly once.
        val row = launcher.lifecycleHelper.getActiveItems().single { it.componentName() == PreviewApp.componentName }

        // Back on the home page opens the settings window.
        home.get().onBackPressed()
        // The settings activity is built from the intent that home recorded as started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        tap(settings, "KEY_SCREEN_LOOK")
        assertTrue(settings.currentPage is LookSettingsFragment)

        val preview = page(settings).findViewById<ViewGroup>(R.id.hsi_preview)
        val label = preview.findViewById<TextView>(R.id.header_text_view)
        TestApps.waitFor { label.text.toString() == row.title && preview.findViewById<ImageView>(R.id.icon_image_view).drawable != null }
        // A blank title would let the label check above pass without a real label.
        assertTrue(row.title.isNotEmpty())
        assertEquals(View.VISIBLE, label.visibility)
        // The preview also has a background drawn behind the row.
        assertNotNull(page(settings).findViewById<ImageView>(R.id.hsi_preview_background).drawable)

        // The page's switch hides the home rows' labels: the preview is drawn again without its label.
        tap(settings, "dralalio.launcher.key.HIDE_DESKTOP_LABELS")
        assertTrue(launcher.prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false))
        // The preview is looked up from the page again on each try rather than read through the
        // held reference.
        TestApps.waitFor { page(settings).findViewById<View>(R.id.hsi_preview).findViewById<TextView>(R.id.header_text_view).visibility == View.GONE }

        // A new icon pack reloads only the preview's icon, through the pack: the dots pack draws a dot
        // in the app's own colour.
        val icon = preview.findViewById<ImageView>(R.id.icon_image_view)
        // The current drawable is kept, so its replacement can be detected by identity.
        val own = icon.drawable as IconBitmap
        launcher.iconManager.setIconPack(launcher, IconPackInfo(DotsIconPack.DOTS, "Dots"))
        TestApps.waitFor { icon.drawable !== own }
        // The drawable fills a 48 by 48 bitmap, and its centre pixel (24, 24) is read.
        val dot = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        icon.drawable.apply { setBounds(0, 0, 48, 48) }.draw(Canvas(dot))
        // The dot's centre has the average colour of the app's own icon bitmap, as
        // IconData.averageColor computes it.
        assertEquals(IconData.averageColor(own.bitmap), dot.getPixel(24, 24))
    }
}
