/*
 * Keeps the theme in step with the home wallpaper: it registers for wallpaper colour changes when
 * it is created and unregisters once the theme is updated.
 */
package app.purchase

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import dralalio.launcher.core.DialogHost

/**
 * The theme controller of the newer theme (Android 12 and later, where the system tints with the
 * wallpaper's colours): it reads the wallpaper again whenever the system reports new wallpaper
 * colours, instead of only when the launcher starts.
 */
@RequiresApi(Build.VERSION_CODES.O_MR1)
class ModernThemeController(launcher: DialogHost) : ThemeController(launcher), WallpaperManager.OnColorsChangedListener {

    init {
        // The main-looper Handler makes the callbacks arrive on the main thread.
        getWallpaperManager().addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // Only changes that include the system (home) wallpaper count; a change to the lock screen
        // wallpaper alone is ignored.
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            showWallpaperDialog(false)
        }
    }

    override fun onThemeUpdated() {
        getWallpaperManager().removeOnColorsChangedListener(this)
    }
}
