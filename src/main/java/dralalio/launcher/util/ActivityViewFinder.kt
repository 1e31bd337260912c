/*
 * Looks up a view by id and, instead of returning null, throws IllegalStateException naming the
 * id's resource entry and the activity class.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View

/** Finds views in an activity's content. */
class ActivityViewFinder(private val activity: Activity) {
    fun <T : View> find(id: Int): T = activity.findViewById(id)
        ?: throw IllegalStateException("No view ${activity.resources.getResourceEntryName(id)} in ${activity.javaClass.simpleName}")
}
