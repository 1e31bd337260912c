/*
 * Finishes in onCreate right after the base call, so it closes as soon as it is created.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second HOME activity, disabled in the manifest. LauncherUtil.openHomeSettings enables it for
 * a moment so that the system asks which home app to use; if it is picked, it just closes.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
