/*
 * Base for Robolectric tests: it marks the setup wizard as done before anything touches the app,
 * then lazily hands out the application and its component. The After hook calls onTerminate, so
 * each test that reads launcher works with a component built for that test.
 */
package dralalio.launcher

import dralalio.launcher.core.LauncherApplication
import org.junit.After
import org.robolectric.RuntimeEnvironment

/** A second start (the setup wizard has run already): the app and its component, released after each test. */
abstract class LauncherTest {
    init {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    protected val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    protected val launcher by lazy { LauncherApplication.obtainAppComponent(app) }

    @After
    fun terminateApp() = app.onTerminate()
}
