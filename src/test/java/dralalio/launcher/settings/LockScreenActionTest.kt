/*
 * Checks the launcher's lock-screen action through lockScreenManager.tryLock, which returns
 * whether the action was handled and may show a dialog through the dialog manager. The action
 * stays off until its preference is set. Once on, it either shows the accessibility-service dialog
 * or, with LockScreenService connected and listed as enabled, performs the global lock action.
 * tearDown clears any dialog so none carries over to the next test.
 */
package dralalio.launcher.settings

import android.accessibilityservice.AccessibilityService
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.lock_screen.LockScreenService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LockScreenActionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = LauncherApplication.obtainAppComponent(app)

    @After
    fun tearDown() = launcher.dialogManager.replaceDialog(null)

    /**
     * commit stores the setting before tryLock reads it.
     */
    private fun enableAction() =
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()

    @Test
    fun offUntilTurnedOnInSettings() {
        // With the preference unset, tryLock returns false and shows nothing.
        assertFalse(launcher.lockScreenManager.tryLock())
        assertNull(launcher.dialogManager.currentDialog)
    }

    @Test
    fun withoutTheServiceShowsTheAccessibilityDialog() {
        enableAction()
        // tryLock returns true even though nothing locks; showing the dialog is what it did.
        assertTrue(launcher.lockScreenManager.tryLock())
        val dialog = launcher.dialogManager.currentDialog as ConfirmDialog
        assertEquals(app.getString(R.string.accessibility_service_disabled), dialog.title.toString())
    }

    @Test
    fun locksThroughTheAccessibilityServiceWhenEnabled() {
        enableAction()
        val service = Robolectric.setupService(LockScreenService::class.java)
        // Lists the service as enabled in the secure setting, in package/class form.
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "${app.packageName}/${LockScreenService::class.java.name}")
        // onServiceConnected is protected in AccessibilityService, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        try {
            assertTrue(launcher.lockScreenManager.tryLock())
            assertNull(launcher.dialogManager.currentDialog)
            // Exactly one global action, the lock-screen one, was performed.
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
        } finally {
            // Unbinding in finally detaches the service even when an assertion fails.
            service.onUnbind(null)
        }
    }
}
