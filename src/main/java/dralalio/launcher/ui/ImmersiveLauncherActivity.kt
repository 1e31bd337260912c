/*
 * Sets up a transparent, edge-to-edge window in onCreate and owns the requested bar state.
 * requestSystemUi stores whether each bar is hidden, and applySystemUi turns that into system UI
 * visibility flags, telling SystemBars first and then the decor view. updateScrims then fades the
 * scrim views to match. A subclass that implements SystemBars.Listener is registered in onCreate
 * and removed in onDestroy.
 */
package dralalio.launcher.ui

import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import common.SystemBars

/**
 * A launcher window drawn edge to edge behind transparent system bars. Subclasses add their own system UI
 * flags, may hide the status bar (and let it peek back), and hand over the scrim views that keep the bars
 * readable over the content.
 */
@Suppress("DEPRECATION")
abstract class ImmersiveLauncherActivity : DialogHostActivity() {

    /** Extra system UI flags of this window, e.g. to lay out under the navigation bar. */
    open val extraUiFlags: Int
        get() = 0

    lateinit var systemBars: SystemBars
        private set

    private var statusBarHidden = false
    private var navigationBarHidden = false
    private var scrimTop: View? = null
    private var scrimBottom: View? = null

    /** The window token the wallpaper is attached to, once the window is shown. */
    val wallpaperToken: IBinder?
        get() = window.peekDecorView()?.windowToken

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, the window would not draw the transparent bar colors set below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        systemBars = SystemBars(window)
        (this as? SystemBars.Listener)?.let { systemBars.addListener(it) }
        window.decorView.setOnSystemUiVisibilityChangeListener { systemBars.onVisibilityChanged(it) }
        applySystemUi()
    }

    override fun onDestroy() {
        (this as? SystemBars.Listener)?.let { systemBars.removeListener(it) }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system clears hidden bars when another window takes focus; put them back.
        if (hasFocus) applySystemUi()
    }

    /** Keeps the scrims behind the status and navigation bars in step with the bars. */
    fun bindBarViews(top: View, bottom: View) {
        scrimTop = top
        scrimBottom = bottom
        updateScrims()
    }

    fun setStatusBarHidden(hidden: Boolean) {
        // Only the status bar changes; the navigation bar keeps its current state.
        requestSystemUi(statusBarHidden = hidden, navigationBarHidden = navigationBarHidden)
    }

    fun requestSystemUi(statusBarHidden: Boolean, navigationBarHidden: Boolean) {
        // Asking for the state already held does nothing, so repeated calls do not reset the bars.
        if (this.statusBarHidden == statusBarHidden && this.navigationBarHidden == navigationBarHidden) return
        this.statusBarHidden = statusBarHidden
        this.navigationBarHidden = navigationBarHidden
        applySystemUi()
    }

    val isStatusBarHidden: Boolean
        get() = statusBarHidden

    private fun applySystemUi() {
        // The two layout flags keep the content laid out under the bars whether or not they are
        // shown; subclasses add their own through extraUiFlags.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or extraUiFlags
        if (statusBarHidden) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (navigationBarHidden) {
            // Immersive sticky lets a swipe show the hidden bars for a while before they hide
            // again.
            flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Recorded before the window hears of it, so the system's echo of this request is no change.
        systemBars.onVisibilityChanged(flags, notify = false)
        window.decorView.systemUiVisibility = flags
        updateScrims()
    }

    private fun updateScrims() {
        // A scrim is hidden while its bar is and fully shown otherwise; scrims not bound yet are
        // skipped.
        scrimTop?.alpha = if (statusBarHidden) 0f else 1f
        scrimBottom?.alpha = if (navigationBarHidden) 0f else 1f
    }
}
