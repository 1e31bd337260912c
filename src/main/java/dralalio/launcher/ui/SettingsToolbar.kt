/*
 * A plain view whose background is a Material shape drawable with corner_radius_huge rounded
 * corners, filled with the theme's window background colour. Its elevation is mirrored onto that
 * drawable so the elevation overlay follows it.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.purchase.withStyledAttributes
import dralalio.launcher.R

class SettingsToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_huge)
        val builder = ShapeAppearanceModel.Builder().apply {
            setAllCorners(0, radius)
        }
        context.withStyledAttributes(android.R.attr.windowBackground) {
            // Index 0 is the single attribute requested, and transparent is used if it holds no
            // colour.
            shapeDrawable?.setFillColor(ColorStateList.valueOf(getColor(0, Color.TRANSPARENT)))
            setBackgroundColor(Color.RED)
        }
        shapeDrawable?.shapeAppearanceModel = builder.build()
        background = shapeDrawable
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Keeps the drawable's elevation overlay in step with the view's own elevation.
        shapeDrawable?.setElevation(elevation)
    }


}
