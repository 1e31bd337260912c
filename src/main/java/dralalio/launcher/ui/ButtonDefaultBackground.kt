/*
 * Styles a MaterialButton by rounding all four corners with the huge corner radius and applying a
 * fixed stroke width and the selection_scale_down state list animator. Its typeface is passed to
 * the app's text manager together with the isFontExtravagant attribute read from the layout, and
 * the button uses whatever face comes back. The companion helper builds two-line labels for such
 * buttons.
 */
package dralalio.launcher.ui

import android.animation.AnimatorInflater
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.ShapeAppearanceModel

open class ButtonDefaultBackground
@JvmOverloads
constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0,
) : MaterialButton(
    context,
    set,
    defStyle,
) {

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_huge)
        val shapeAppearance = ShapeAppearanceModel.Builder().apply {
            setAllCorners(0, cornerRadius)
        }
        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)
        shapeAppearanceModel = shapeAppearance.build()
        val attrs = context.obtainStyledAttributes(set, intArrayOf(R.attr.isFontExtravagant))
        typeface = LauncherApplication.obtainAppComponent(context).textManager.resolveTypeface(
            typeface,
            attrs,
        )
        stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.anim.selection_scale_down)
        // The typed array is recycled only after resolveTypeface has used it; recycling it earlier
        // would give the manager a released array.
        attrs.recycle()
    }

    companion object {
        // Puts a non-empty subtitle on a second line at a smaller relative size.
        fun formatSubtitle(
            text: CharSequence,
            subtitle: CharSequence?,
        ): CharSequence {
            var formatted = text
            // A null subtitle and an empty subtitle both return the text unchanged; for example,
            // ("Play", null) gives back "Play" as it is.
            if (subtitle?.isEmpty() == false) {
                val formatter = RelativeSizeSpan(0.85714287f)
                formatted = SpannableStringBuilder().apply {
                    append(text)
                    append('\n')
                    append(subtitle, formatter, 0)
                }
            }
            return formatted
        }
    }

}
