/*
 * Matches a stored draft reply to an app by package and class name; a null key never matches.
 */
package app.purchase

import android.content.ComponentName

object ActionUtils {
    /** Whether the draft reply [key] was written in the popup of the app [component]. */
    fun isSameAction(key: AppKey?, component: ComponentName): Boolean =
        key != null && key.packageName == component.packageName && key.className == component.className
}
