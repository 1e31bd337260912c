/*
 * Adds only the secondary icon to AppHolder, found once at creation; HomeAdapter uses it for music
 * suggestions.
 */
package app.purchase

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

/** The row of a suggested app: the app's icon and title, and a second icon that tells why it is suggested. */
class IconViewHolder(view: View) : AppHolder(view) {
    val iconView: ImageView = view.findViewById(R.id.secondary_icon_image_view)
}
