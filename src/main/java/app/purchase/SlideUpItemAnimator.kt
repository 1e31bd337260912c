/*
 * Item animator that slides items by a distance taken from a dimension resource, with a 120 ms
 * move duration.
 */
package app.purchase

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.BaseItemAnimator

class SlideUpItemAnimator(context: Context) : BaseItemAnimator(context.getDimensionRes(R.dimen.recycler_view_slide_up_animation_distance)) {
    init {
        moveDuration = 120L
    }

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        // Pinned items always reuse the updated holder, and other items follow the base rule. The
        // cast throws for any holder that is not a ListItem.
        return (viewHolder as ListItem).isPinned || super.canReuseUpdatedViewHolder(viewHolder)
    }

    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        fromLeft: Int,
        fromTop: Int,
        toLeft: Int,
        toTop: Int
    ): Boolean {
        // When an artwork or text holder changes in place, it goes straight to markAnimated.
        // Returning false tells RecyclerView that no animation is pending for it.
        if ((newHolder === oldHolder) && ((oldHolder is ArtworkHolder) || (oldHolder is TextHolder))) {
            markAnimated(oldHolder, true)
            return false
        }
        return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop)
    }

    companion object
}
