package dralalio.launcher.glance

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ChannelKind
import app.purchase.Fingerprint
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Calendar events switched on without the calendar permission: the home asks for it on a card. */
@RunWith(RobolectricTestRunner::class)
class CalendarCardTest {
    @Test
    fun theHomeShowsTheGrantCardAndItsTapAsksForThePermission() {
        val app = RuntimeEnvironment.getApplication()
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.BOOT_STATE", 1)
            .putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).commit()
        val launcher = LauncherApplication.obtainAppComponent(app)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The clock row creates the agenda while the list lays out; its card must wait for the layout's end.
        fun layout() {
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            ShadowLooper.idleMainLooper()
        }
        var card: View? = null
        TestApps.waitFor {
            layout()
            val index = launcher.homeScreen.hsiList().indexOfFirst {
                it is Fingerprint && it.channel() == ChannelKind.GRANT_CALENDAR_PERMISSION
            }
            if (index >= 0) { list.scrollToPosition(index); layout() }
            card = if (index < 0) null else list.findViewHolderForAdapterPosition(index)?.itemView
            card != null
        }
        card!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Manifest.permission.READ_CALENDAR),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
