/*
 * Small View and Intent extensions the settings and launch code share: showing or hiding a view,
 * the view's on-screen rectangle, and the flags for starting another app's activity.
 */
package app.purchase

import android.content.Intent
import android.graphics.Rect
import android.view.View

/** Shows the view, or takes it out of the layout. */
fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so the hidden view also gives up its space in the layout.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** The view's bounds on the screen, as an activity launch's source bounds. */
fun View.screenBounds(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    // For example, a view at (100, 200) that is 50 by 30 gives Rect(100, 200, 150, 230).
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** An activity started from the launcher opens in a task of its own, as from the home screen. */
fun Intent.addLaunchFlags(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
