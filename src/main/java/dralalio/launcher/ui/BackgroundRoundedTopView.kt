/*
 * Gives a ConstraintLayout a Material shape background with only its top corners rounded, using
 * the large corner radius and the theme's backgroundColor as fill. The drawable is created once
 * with an elevation overlay. setElevation passes each new elevation on to it, so the overlay tint
 * follows the view's elevation.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.purchase.withStyledAttributes
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import dralalio.launcher.R

class BackgroundRoundedTopView
@JvmOverloads
constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0,
) :
    ConstraintLayout(
        context,
        set,
        defStyle,
    ) {

    private val backgroundDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
        // Only the top corners are rounded.
        val shapeAppearance = ShapeAppearanceModel.Builder().apply {
            setTopLeftCorner(0, cornerRadius)
            setTopRightCorner(0, cornerRadius)
        }
        context.withStyledAttributes(R.attr.backgroundColor) {
            // The fill is resolved once in the constructor, so a later theme change does not
            // recolor it.
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
        }
        backgroundDrawable?.setShapeAppearanceModel(shapeAppearance.build())
        background = backgroundDrawable
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        backgroundDrawable?.setElevation(elevation)
    }
}
