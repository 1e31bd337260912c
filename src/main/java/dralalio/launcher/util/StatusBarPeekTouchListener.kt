/*
 * Turns a downward drag past the top of a rubber-band list into status bar peek and hide commands,
 * and a fast downward release into expanding the notification panel. The overscroll callback arms
 * tracking only after a move has been seen in the current gesture. ACTION_MOVE events then toggle
 * peek and hide with a hysteresis threshold. ACTION_UP or ACTION_CANCEL springs the list back and
 * checks fling velocity. It then releases the tracker so the next gesture can arm again.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

import app.purchase.HomeCommand
import app.purchase.ActivityResults as ResultHolderHost

import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.ui.RubberBandLayoutManager

/**
 * Peeks or hides the status bar while the list is overscrolled at the top and
 * expands the notification panel on a fast downward fling.
 */
class StatusBarPeekTouchListener(
        private val context: Context,
        private val statusBarController: ResultHolderHost,
        private val rubberBandLayout: RubberBandLayout
) : View.OnTouchListener, RubberBandLayoutManager.OverscrollListener
{

    // Fifteen times the system minimum fling velocity, compared against pixels per second.
    private var minFlingVelocity: Float = 0.toFloat()
    private var velocityTracker: VelocityTracker? = null
    private var awaitingFirstMove: Boolean = false
    private var peekShown: Boolean = false
    private var overscrollActive: Boolean = false
    private var lastTouchY: Float = 0.toFloat()
    // Hysteresis distance: with the first move at y=100 and threshold 20, peek fires once y
    // exceeds 120, then hide fires once y drops below the new y minus 20.
    private var peekThreshold: Float = 0.toFloat()
    private var moved: Boolean = false
    private var ignoreTouches: Boolean = false

    init {
        val vc = ViewConfiguration.get(context)
        minFlingVelocity = vc.scaledMinimumFlingVelocity * 15f
        peekThreshold = context.resources.getDimension(R.dimen.gesture_peek_status_bar_threshold)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (ignoreTouches) {
                    return true
                }
                moved = true
                if (overscrollActive) {
                    if (awaitingFirstMove) {
                        awaitingFirstMove = false
                        // Baseline sits one threshold below the finger, so the finger must travel
                        // down that far before the first peek.
                        lastTouchY = event.y + peekThreshold
                    } else if (peekShown) {
                        if (event.y < lastTouchY) {
                            peekShown = false
                            statusBarController.resultHolder.sendCommand(HomeCommand.HIDE_STATUS_BAR)
                            // Re-arms the peek trigger one threshold below the point where hiding
                            // happened.
                            lastTouchY = event.y + peekThreshold
                        }
                    } else {
                        if (event.y > lastTouchY) {
                            peekShown = true
                            statusBarController.resultHolder.sendCommand(HomeCommand.PEEK_STATUS_BAR)
                            lastTouchY = event.y - peekThreshold
                        }
                    }
                }
                // Records movement only while a tracker exists, which is after onOverscroll has
                // armed it.
                velocityTracker?.addMovement(event)

            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                rubberBandLayout.animateOverscroll(0f)
                moved = false
                awaitingFirstMove = false
                overscrollActive = false
                val velocityTracker = velocityTracker
                if (velocityTracker != null) {
                    // Units of 1000 give pixels per second, matching minFlingVelocity; positive y
                    // velocity means downward.
                    velocityTracker.computeCurrentVelocity(1000)
                    val velocityY = velocityTracker.getYVelocity(event.getPointerId(event.actionIndex))
                    if (velocityY > minFlingVelocity) {
                        LauncherUtil.expandNotificationPanel(context)
                    }
                    velocityTracker.clear()
                    velocityTracker.recycle()
                    // Clearing the field lets the next onOverscroll obtain a fresh tracker.
                    this.velocityTracker = null
                }
            }
        }
        // Returning ignoreTouches means events are consumed only when it is true.
        return ignoreTouches
    }

    override fun onOverscrollSettled() {
    }

    override fun onOverscroll(onTop: Boolean) {
        // Repeated top-overscroll callbacks within one gesture do not reset state, because the
        // tracker already exists.
        if (velocityTracker == null && onTop && moved) {
            velocityTracker = VelocityTracker.obtain()
            awaitingFirstMove = true
            peekShown = false
            overscrollActive = true
        }
    }
}
