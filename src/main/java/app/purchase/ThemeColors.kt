package app.purchase

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat

/** The view properties the list's spring animations move. */
object ThemeColors {
    /** The sideways shift of a row's drag handle hint. */
    val dragHandle: FloatPropertyCompat<View> = DynamicAnimation.TRANSLATION_X
}
