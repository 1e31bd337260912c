/*
 * Makes added rows slide up into place while DefaultItemAnimator fades them in. animateAdd shifts
 * the row down, onAddStarting animates it back to zero, and both finish paths reset the shift.
 */
package dralalio.launcher.util

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * The list animator: rows that appear slide up by [slideDistance] pixels while they fade in;
 * moves, removals and changes run as in [DefaultItemAnimator].
 */
open class BaseItemAnimator(private val slideDistance: Float) : DefaultItemAnimator() {

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        // super.animateAdd ends any running animation on the row through the overridden
        // endAnimation, which zeroes translationY. The shift must therefore be set after it, or it
        // would be wiped.
        val result = super.animateAdd(holder)
        holder.itemView.translationY = slideDistance
        return result
    }

    override fun onAddStarting(item: RecyclerView.ViewHolder) {
        // Uses addDuration, so the slide and the default fade end together.
        item.itemView.animate().translationY(0f).setDuration(addDuration).start()
    }

    override fun onAddFinished(item: RecyclerView.ViewHolder) {
        item.itemView.translationY = 0f
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        super.endAnimation(item)
        // An add that is cancelled or cut short would otherwise leave the row shifted down.
        item.itemView.translationY = 0f
    }

    /** Ends every running animation and puts the rows back in place. */
    fun reset() {
        endAnimations()
    }

    /** Reports a change as done without animating it. */
    protected fun markAnimated(holder: RecyclerView.ViewHolder, oldItem: Boolean) {
        dispatchChangeFinished(holder, oldItem)
    }
}
