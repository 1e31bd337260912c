/*
 * Defers building the launcher's app component until it is first asked for.
 */
package dralalio.launcher.core

import android.content.Context

/**
 * Keeps the application context from [LauncherApplication.init] until the component is first asked
 * for, then builds it.
 */
class DialogHandle(private val context: Context) {
    /**
     * Each call builds a new LauncherContext from the same stored context.
     */
    fun createComponent(): LauncherContext = LauncherContext.Builder(context).build()
}
