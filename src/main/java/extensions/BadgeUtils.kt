/*
 * Shows or hides the Pro badge; hidden uses GONE, so it takes no layout space.
 */
package extensions

import android.view.View

/**
 * The "Pro" badge shown beside dialog titles.
 */
object BadgeUtils {
    fun setProBadgeVisibility(badge: View, visible: Boolean) {
        badge.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
