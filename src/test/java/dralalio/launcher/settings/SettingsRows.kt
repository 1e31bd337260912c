/*
 * Gives settings tests one way to tap a preference row: find the top page, locate the key in the
 * adapter's current screen, lay the list out so the row is bound, click it and run the main
 * looper.
 */
package dralalio.launcher.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Taps the row of [key] on the settings page now shown, and runs what the tap posts. */
fun tap(settings: SettingsActivity, key: String) {
    val page = settings.container.getChildAt(settings.container.childCount - 1) as ViewGroup
    val list = page.findViewById<RecyclerView>(R.id.recycler_view)
    // indexOf gives -1 for a key not on this page, which the assertion reports with the key.
    val position = (list.adapter as PreferencesAdapter).currentScreen.indexOf(key)
    assertTrue("no row $key", position >= 0)
    list.scrollToPosition(position)
    // After the scroll, a 1080 by 1920 measure and layout bind a holder for the position;
    // otherwise the !! below fails.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
