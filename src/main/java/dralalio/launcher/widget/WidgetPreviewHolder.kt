/*
 * Holds the views of one picker row and the background job that fills them. A row is first shown
 * empty with the progress, the load job is handed over through setLoadJob, and bindPreview fills
 * the texts and images and hides the progress.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.purchase.ListItem
import dralalio.launcher.R
import kotlinx.coroutines.Job

/**
 * The widget picker's row of one app ([WidgetPrimaryPreviewHsi]): a preview of its largest widget
 * in [previewView], the app's name and icon and how many widgets it has. The preview loads in the
 * background; the running load is kept so a rebind cancels the one meant for the previous row.
 */
class WidgetPreviewHolder(view: View) : ListItem(view) {
    val previewView: View = view.findViewById(R.id.widget_preview)
    private val previewImage: ImageView = view.findViewById(R.id.image)
    private val progress: View = view.findViewById(R.id.progress_circle)
    private val titleView: TextView = view.findViewById(R.id.title)
    private val subtitleView: TextView = view.findViewById(R.id.text)
    private val appIconView: ImageView = view.findViewById(R.id.icon_image_view)

    /**
     * At most one job per row: the latest one set.
     */
    private var loadJob: Job? = null

    /** Empties the row and shows the progress until [bindPreview]. */
    fun showLoading() {
        // Clearing every field keeps a recycled row from showing the previous app while its
        // preview loads.
        titleView.text = null
        subtitleView.text = null
        previewImage.setImageDrawable(null)
        appIconView.setImageDrawable(null)
        progress.visibility = View.VISIBLE
    }

    fun setLoadJob(job: Job) {
        // The previous job is cancelled before it is replaced, so a late result cannot fill this
        // row with the wrong app.
        loadJob?.cancel()
        loadJob = job
    }

    fun bindPreview(title: CharSequence, subtitle: CharSequence, preview: Drawable?, appIcon: Drawable) {
        progress.visibility = View.GONE
        titleView.text = title
        subtitleView.text = subtitle
        // A null preview leaves the image empty.
        previewImage.setImageDrawable(preview)
        appIconView.setImageDrawable(appIcon)
    }

    companion object {
        /** The view type of the widget picker's rows (the 17 that [WidgetPrimaryPreviewHsi] passes). */
        const val VIEW_TYPE = 17
    }
}
