/*
 * Keeps a reference to a RubberBandLayout and gives the list inside it that layout's edge effect
 * factory, so the list's overscroll goes to the layout. Window inset setup is handed to
 * extensions.setupWindowInsets.
 */
package dralalio.launcher.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * The header of a settings page: a MotionLayout over the page's list that follows the
 * [RubberBandLayout] holding the list, so overscrolling the list stretches the page.
 */
class MotionLayoutRubberBandChild @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MotionLayout(context, attrs, defStyleAttr) {

    var rubberBandLayout: RubberBandLayout? = null
        private set

    /** Ties the page's list to [layout]: the list's overscroll pulls the rubber band. */
    fun setRubberBandLayout(layout: RubberBandLayout) {
        rubberBandLayout = layout
        // If the layout holds no view with id recycler_view, no factory is set, though the
        // reference is still kept.
        layout.findViewById<RecyclerView>(R.id.recycler_view)?.edgeEffectFactory = layout.createEdgeEffectFactory()
    }

    fun setupWindowInsets(block: (view: View, insets: WindowInsets, padding: Rect, margins: Rect) -> Unit) =
        extensions.setupWindowInsets(this, block)
}
