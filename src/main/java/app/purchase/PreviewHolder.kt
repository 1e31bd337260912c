/*
 * Binds an icon-and-title row whose icon comes either at once from a cache or from a background
 * job. Every new icon path cancels the job held so far, so only the latest load is left running.
 * As an ImageTarget, its callbacks route to setIcon and attachJob.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Job

/**
 * A list row with an icon and a title whose icon may load in the background: the running load is
 * kept so a rebind cancels the load meant for the previous row. The [listener] wires the row's
 * clicks when it is made.
 */
open class PreviewHolder(
    protected val launcherContext: LauncherContext,
    listener: BaseItemListener?,
    view: View,
    showIconFirst: Boolean = true
) : ListItem(view), ImageTarget {

    /** Sets the click handling of a row of the list. */
    interface Listener : BaseItemListener

    val iconView: ImageView = view.findViewById(R.id.icon_image_view)
    val titleView: TextView = view.findViewById(R.id.header_text_view)

    /**
     * The load in flight for this row, or null; showCachedIcon and attachJob cancel it when they
     * replace it.
     */
    private var job: Job? = null

    init {
        // INVISIBLE keeps the icon's space in the layout while it is hidden, so the title does not
        // shift when the icon appears.
        iconView.visibility = if (showIconFirst) View.VISIBLE else View.INVISIBLE
        listener?.bindClick(this, view)
    }

    /** Shows [drawable] when there is one (cancelling any load) and tells whether it did. */
    fun showCachedIcon(drawable: Drawable?): Boolean {
        // Cancelled first, so a slower load started earlier cannot overwrite the icon shown here.
        job?.cancel()
        job = null
        // With no cached icon, the view is cleared and false is returned, leaving a load to the
        // caller.
        if (drawable == null) {
            iconView.setImageDrawable(null)
            return false
        }
        setIcon(drawable)
        return true
    }

    fun attachJob(job: Job) {
        // The previous job is cancelled before the new one is kept.
        this.job?.cancel()
        this.job = job
    }

    fun setIcon(drawable: Drawable?) {
        iconView.setImageDrawable(drawable)
    }

    // As the row of an item (the Look page's preview of a home row), its icon comes through the
    // item's load.
    override fun onLoaded(icon: Drawable?) = setIcon(icon)

    override fun setImage(icon: Drawable?) = setIcon(icon)

    /**
     * Routes through attachJob, so loads started for this row as an ImageTarget also cancel the
     * one before.
     */
    override fun setJob(job: Job) = attachJob(job)
}
