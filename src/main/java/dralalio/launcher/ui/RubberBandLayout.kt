/*
 * Shows overscroll by shifting its children vertically instead of drawing a glow. While the user
 * drags, setOverscroll moves the offset. Edge effects from createEdgeEffectFactory draw nothing
 * and only start the spring on a fling, and the spring writes back through overscrollProperty.
 * drawChild turns the stored offset into a damped translation.
 */
package dralalio.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.dynamicanimation.animation.FloatPropertyCompat as AnimatedFloatProperty
import androidx.dynamicanimation.animation.SpringAnimation as ViewSpringAnimation
import androidx.dynamicanimation.animation.SpringForce as SpringAnimator
import app.purchase.getDimensionRes
import dralalio.launcher.R
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

open class RubberBandLayout @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Raw offset in pixels. Positive values shift content down (top edge) and negative values
     * shift it up.
     */
    var overscroll: Float = 0f

    private val maxOverscroll: Float = context.getDimensionRes(R.dimen.scrollbar_max_overscroll)

    private val overscrollSpring = ViewSpringAnimation(this, overscrollProperty, 0f).apply {
        setSpring(SpringAnimator(0f).apply {
            setStiffness(525f)
            setDampingRatio(0.75f)
        })
    }

    fun animateOverscroll(endValue: Float) {
        // Skips starting the spring when the offset is already at rest and the target is also
        // rest.
        if (endValue == 0f && overscroll == 0f) return
        overscrollSpring.apply {
            spring.finalPosition = endValue
            // The spring starts from the current offset, so a running animation continues without
            // a jump.
            setStartValue(overscroll)
        }.start()
    }

    override fun drawChild(canvas: Canvas?, child: View, drawingTime: Long): Boolean {
        if (overscroll == 0f || canvas == null) {
            return super.drawChild(canvas, child, drawingTime)
        }
        // save and restoreToCount keep the translation from carrying over to later children.
        val count = canvas.save()
        // Damped offset: grows slower than the raw overscroll and stops growing past the maximum
        val t = abs(overscroll / maxOverscroll)
        // setOverscroll clamps to ±maxOverscroll, but the spring writes through overscrollProperty
        // unclamped, so t can pass 1. The value 0.2 is the curve at t = 1, which keeps the offset
        // continuous there. Example: at t = 0.5, 1.25·0.5 − 0.5^1.25 ≈ 0.625 − 0.420 = 0.205, and
        // times 0.8 that is ≈ 0.164, so content moves about 16% of maxOverscroll.
        val overshoot = if (t > 1f) {
            0.19999999f
        } else {
            ((1.25f * t) - t.pow(1.25f)) * 0.8f
        }
        canvas.translate(0f, sign(overscroll) * (maxOverscroll * overshoot))
        val drawn = super.drawChild(canvas, child, drawingTime)
        canvas.restoreToCount(count)
        return drawn
    }

    fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory {
        return OverscrollEdgeEffectFactory()
    }

    private inner class OverscrollEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {

        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return when (direction) {
                DIRECTION_TOP -> OverscrollEdgeEffect(context, 1f)
                DIRECTION_BOTTOM -> OverscrollEdgeEffect(context, -1f)
                else -> super.createEdgeEffect(view, direction)
            }
        }
    }

    private inner class OverscrollEdgeEffect(
            context: Context,
            private val direction: Float) : EdgeEffect(context) {
        /**
         * Drag distance arrives through setOverscroll, so pulls do nothing here.
         */
        override fun onPull(deltaDistance: Float, displacement: Float) {
            // no-op
        }

        /**
         * Returning false asks for no further frames; the visible effect is the translation in
         * drawChild.
         */
        override fun draw(canvas: Canvas): Boolean = false

        /**
         * A fling into an edge hands its velocity to the spring as its start velocity, and the
         * spring brings the overscroll back to rest. The sign follows the edge: +1 at the top, -1
         * at the bottom.
         */
        override fun onAbsorb(velocity: Int) {
            overscrollSpring.apply {
                spring.finalPosition = 0f
                setStartValue(overscroll)
                setStartVelocity(direction * velocity)
            }.start()
        }
    }

    fun setOverscroll(delta: Int) {
        // The delta is subtracted, so a positive scroll at the bottom edge moves content up.
        // Example with maxOverscroll 100: overscroll 0 and delta 30 give −30, and four more such
        // calls reach −150, which is clamped to −100.
        overscroll -= delta
        overscroll = overscroll.coerceAtLeast(-maxOverscroll).coerceAtMost(maxOverscroll)
        invalidate()
    }

    companion object {
        private val overscrollProperty = object : AnimatedFloatProperty<RubberBandLayout>("value") {
                    override fun getValue(layout: RubberBandLayout): Float = layout.overscroll

                    override fun setValue(layout: RubberBandLayout, value: Float) {
                        layout.overscroll = value
                        layout.invalidate()
                    }

                }

    }

}
