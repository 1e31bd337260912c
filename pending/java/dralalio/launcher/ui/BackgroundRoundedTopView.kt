package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import common.ShapeAppearance
import common.ShapeDrawable
import common.withStyledAttributes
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

    // May be null; every use is a safe call, so a null leaves the view without this background.
    private val backgroundDrawable = ShapeDrawable.create(context)

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
        // Only the top corners are rounded.
        val shapeAppearance = ShapeAppearance.Builder().apply {
            setTopLeftCorner(0, cornerRadius)
            setTopRightCorner(0, cornerRadius)
        }
        // An unset background color falls back to 0, which is fully transparent.
        withStyledAttributes(context, intArrayOf(R.attr.backgroundColor)) {
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, 0)))
        }
        backgroundDrawable?.setShapeAppearanceModel(shapeAppearance.build())
        background = backgroundDrawable
    }

    // Passed on so the drawable's elevation follows the view's elevation.
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        backgroundDrawable?.setElevation(elevation)
    }
}
