/*
 * A list item that shows a title and an optional icon in a NotificationItem holder, with its id
 * and position kept by BaseItem. bind throws IllegalArgumentException for any other holder type.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import app.purchase.ListItem
import app.purchase.NotificationItem
import dralalio.launcher.core.LauncherContext

internal abstract class IconTextItem(
        context: LauncherContext,
        id: Int,
        position: Long,
        private val title: CharSequence,
        private val icon: Drawable?
): BaseItem(
        context,
        id,
        position
) {

    private fun bindIcon(holder: NotificationItem) {
        holder.iconView.setImageDrawable(icon)
        // A null icon hides the whole icon container, not just the image.
        holder.iconContainer.visibility = if (icon != null) View.VISIBLE else View.GONE
    }

    private fun bindTitle(holder: NotificationItem) {
        holder.titleView.text = title
    }

    override fun bind(holder: ListItem) {
        require(holder is NotificationItem) { "Failed requirement for $holder" }
        val itemHolder = holder as NotificationItem
        bindTitle(itemHolder)
        bindIcon(itemHolder)
    }

    /**
     * Both title and icon must match once BaseItem's check passes, and icons compare by Drawable
     * equals, which is identity unless a subclass overrides it.
     */
    override fun isSameItem(other: BaseItem): Boolean {
        return if (!super.isSameItem(other))
            false
        else if (other !is IconTextItem)
            false
        else
            title == other.title && icon == other.icon
    }

}
