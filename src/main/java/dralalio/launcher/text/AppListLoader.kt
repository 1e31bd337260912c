/*
 * Builds the launcher's app list from the active items of the holder's navigator lifecycle helper.
 */
package dralalio.launcher.text

import app.purchase.AppItem as App // the launcher's apps
import app.purchase.NNlc72pz2DY8HqfFvK
import dralalio.launcher.dialog.LayoutInflatingHolder

class AppListLoader(private val holder: LayoutInflatingHolder<*>) {
    suspend fun load(): List<App>? {
        // apply runs inflateIntoContainer first and then returns the holder itself, so the
        // navigator is read only after inflation.
        return NNlc72pz2DY8HqfFvK.qx2jdOwbPYOUmnbZbbLdLB1fq(holder.apply { inflateIntoContainer() }.navigator.lifecycleHelper.getActiveItems())
    }
}
