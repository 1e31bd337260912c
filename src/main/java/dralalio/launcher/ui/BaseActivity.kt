/*
 * Gives activities a MainScope and cancels it in onDestroy, so coroutines launched on the activity
 * stop when it is destroyed.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the launcher's activities: a coroutine scope on the main thread that lives as long as
 * the activity.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
