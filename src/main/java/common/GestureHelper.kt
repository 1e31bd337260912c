/*
 * Wraps a GestureDetector behind an on/off switch. The switch starts off, so touch events return
 * false and never reach the detector until isEnabled is set.
 */
package common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Watches touch events for gestures and reports them to the listener while enabled.
 */
class GestureHelper(context: Context, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetector(context, listener)

    var isEnabled: Boolean = false

    /** True when the listener consumed the event as part of a gesture. */
    fun onTouchEvent(event: MotionEvent): Boolean = isEnabled && detector.onTouchEvent(event)
}
