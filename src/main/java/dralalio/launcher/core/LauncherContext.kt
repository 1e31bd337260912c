package dralalio.launcher.core

import android.content.Context

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : DialogHost(builder) {

    class Builder(context: Context) {
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
