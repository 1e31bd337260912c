/*
 * Drives the denied-permission dialog for the calendar permission in a Robolectric home activity.
 * The dialog must appear, and its grant button must make the activity ask the system for the
 * permission. A denial with no rationale to show must then open the app details settings and close
 * the dialog. After each step, settle() runs the main looper's work due within the next 2 seconds
 * so that dialogs and their results take effect before the next assertion.
 */
package dralalio.launcher.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The denied-permission dialog asks the system through the home window and follows its answer. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest : LauncherTest() {
    /**
     * Built on first use, once per test instance, and started as a launcher (ACTION_MAIN with
     * CATEGORY_HOME); visible() attaches the window so views report their visibility.
     */
    private val activity by lazy {
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().visible().get()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Same search as the one used by the dialog tests: depth-first, a view that is not VISIBLE
     * hides its subtree, and the first TextView with exactly this text wins.
     */
    private fun shown(text: String): TextView? {
        fun find(view: View): TextView? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.container)
    }

    @Test
    fun grantAsksTheSystemAndAPermanentDenialOpensTheAppSettings() {
        val launcher = activity.launcherContext
        val permission = Manifest.permission.READ_CALENDAR
        // A precondition: with the permission already granted, the dialog path under test would
        // not apply.
        assertFalse(launcher.permissionManager.hasCalendarPermission())
        launcher.permissionManager.showPermissionDeniedDialog(launcher, permission, R.string.dialog_permission_required_calendar_appointments)
        settle()
        assertNotNull(shown(activity.getString(R.string.dialog_permission_required_title)))
        shown(activity.getString(R.string.button_grant_permission))!!.performClick()
        settle()

        // Robolectric records the request instead of answering it, so its permissions and request
        // code can be read here.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // Denied without a rationale to show: the system will not ask again, so app settings open.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens on the launcher's own package, given as a package: URI.
        assertEquals("package:dralalio.launcher", settings.dataString)
        assertNull(shown(activity.getString(R.string.dialog_permission_required_title)))
    }
}
