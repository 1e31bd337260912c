/*
 * An invisible view that swallows every touch and turns a short tap into a click. A press turns
 * into a click only if the pointer stays within the system touch slop from where it went down. Any
 * listener set with setOnClickListener therefore runs on taps but not on drags.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class DialogDismissView @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle : Int = 0
) : View(context, set, defStyle)
{
    // Tap events
    private var tracking = false
    private var downX = 0.0f
    private var downY = 0.0f
    /**
     * The distance in pixels a pointer may wander before a press stops counting as a tap, scaled
     * for the screen density.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    init {
        // Nothing is drawn, so the view only catches touches.
        setWillNotDraw(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                tracking = true
            }
            MotionEvent.ACTION_UP -> if (tracking) performClick()
            MotionEvent.ACTION_MOVE -> if (tracking) {
                // For example, with a slop of 8 and a press at (100, 100), a move to (105, 110)
                // gives dy = 10 > 8, so tracking ends and the later ACTION_UP fires no click.
                if (kotlin.math.abs(event.x - downX) > touchSlop ||
                    kotlin.math.abs(event.y - downY) > touchSlop
                ) {
                    tracking = false
                }
            }
            else -> {
            }
        }
        // Consuming every action, including unhandled ones, keeps the rest of the gesture coming
        // to this view.
        return true
    }
}
