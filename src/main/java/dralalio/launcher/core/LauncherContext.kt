package dralalio.launcher.core

import android.content.Context
import app.purchase.ItemListener

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : DialogHost(builder) {

    /** Window insets and the list's layout sizes (also called insets helper, list metrics). */
    val layoutMetrics = ItemListener(context, prefs)

    class Builder(context: Context) {
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
