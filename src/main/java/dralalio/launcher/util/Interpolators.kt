package dralalio.launcher.util

import android.view.animation.Interpolator
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

/**
 * Material motion curves: views entering the screen decelerate, views leaving it accelerate.
 */
object Interpolators {
    private val ENTER: Interpolator = LinearOutSlowInInterpolator()
    private val EXIT: Interpolator = FastOutLinearInInterpolator()

    fun enter(): Interpolator = ENTER
    fun exit(): Interpolator = EXIT
}
