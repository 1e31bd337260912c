package dralalio.launcher

import org.robolectric.RuntimeEnvironment
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {
    @Test
    fun startsFromManifestAndBuildsOneComponent() {
        val app = RuntimeEnvironment.getApplication() as LauncherApplication
        assertTrue(LauncherApplication.isInitialized)
        val component = LauncherApplication.obtainAppComponent(app)
        assertSame(component, LauncherApplication.obtainAppComponent(app))
        component.prefs.edit().putString("k", "v").commit()
        assertEquals("v", LauncherApplication.obtainAppComponent(app).prefs.getString("k", null))
    }
}
