/*
 * Looks up the row's icon, icon container and title views once, when the holder is made, so
 * binding code reads them as plain fields.
 */
package app.purchase

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R

/** The holder of a row with an icon (in its own container) and a title ([IconTextItem]). */
open class NotificationItem(view: View) : ListItem(view) {
    val iconView: ImageView = view.findViewById(R.id.icon_image_view)
    val iconContainer: View = view.findViewById(R.id.icon_container)
    val titleView: TextView = view.findViewById(R.id.header_text_view)
}
