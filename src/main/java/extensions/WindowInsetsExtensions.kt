/*
 * Wraps a view's insets listener so every insets pass starts from the view's original padding and
 * margins, then makes sure insets are dispatched at least once.
 */
package extensions

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

/**
 * Calls [block] whenever window insets reach [view], with the view's padding and margins as they
 * were when this was set up, so the block can add the insets to them without adding them twice.
 * Insets are requested at once when the view is attached, else as soon as it is.
 */
fun setupWindowInsets(view: View, block: (view: View, insets: WindowInsets, padding: Rect, margins: Rect) -> Unit) {
    // Captured once here; a view without margin layout params gets empty margins.
    val padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    val margins = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    } ?: Rect()
    view.setOnApplyWindowInsetsListener { v, insets ->
        block(v, insets, padding, margins)
        // Returned unconsumed, so child views still receive the same insets.
        insets
    }
    if (view.isAttachedToWindow) {
        // Already attached: the listener set above would otherwise wait for the next insets pass.
        view.requestApplyInsets()
    } else {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }
}
