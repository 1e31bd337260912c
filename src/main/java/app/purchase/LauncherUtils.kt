package app.purchase

import android.os.StrictMode

/**
 * Helpers shared by the app's services.
 */
object LauncherUtils {
    /**
     * Debug builds watch for every VM policy violation (leaked closeables, cursors, activities...).
     */
    fun applyStrictPolicy(builder: StrictMode.VmPolicy.Builder) {
        builder.detectAll()
    }
}
