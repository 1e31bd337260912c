/*
 * Shows the hourly forecast in a RecyclerView: submit swaps in a whole array of prepared items,
 * and each bind copies one item's time text, metrics and icon into a view inflated from the layout
 * passed in. Only the accessibility text is built here, from the item's raw time and its metrics.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ClockWidget
import dralalio.launcher.R

/**
 * The hourly forecast row of the agenda: one column per hour with its time, icon and
 * temperature (and chance of rain). [formatter] gives each column its spoken time.
 */
class HourlyAdapter(
    @LayoutRes private val layoutRes: Int,
    private val formatter: ClockWidget,
) : RecyclerView.Adapter<HourlyAdapter.HourViewHolder>() {

    class HourlyForecastItem(
        val time: Long,
        val metrics: CharSequence,
        val timeText: CharSequence,
        val icon: Drawable?,
    )

    /**
     * Empty until the first submit, so the row starts with no columns.
     */
    private var items: Array<HourlyForecastItem> = emptyArray()

    fun submit(items: Array<HourlyForecastItem>) {
        this.items = items
        /**
         * Every column is rebound, since the old and new arrays are never compared.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HourViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: HourViewHolder, position: Int) {
        val item = items[position]
        holder.time.text = item.timeText
        holder.metrics.text = item.metrics
        holder.icon.setImageDrawable(item.icon)
        // INVISIBLE rather than GONE keeps the icon's space, so a column without an icon keeps the
        // same layout as the others.
        holder.icon.visibility = if (item.icon == null) View.INVISIBLE else View.VISIBLE
        holder.itemView.contentDescription = "${formatter.formatTimeMillis(item.time)} ${item.metrics}"
    }

    class HourViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.header_text_view)
        val icon: ImageView = view.findViewById(R.id.icon_image_view)
        val metrics: TextView = view.findViewById(R.id.content_text_view)
    }
}
