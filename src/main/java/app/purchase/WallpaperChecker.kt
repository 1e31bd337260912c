package app.purchase

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import dralalio.launcher.core.DialogHost
import dralalio.launcher.util.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks whether the system wallpaper changed and, if so (or when forced), computes a
 * [WallpaperTheme] from its colours in the background and passes it to the listener.
 */
class WallpaperChecker(
    host: DialogHost,
    private val wallpaperManager: WallpaperManager,
    forceRestore: Boolean,
    private val listener: (WallpaperTheme) -> Unit
) {
    private val context = host.context
    private val mSavedWallpaperId = host.prefs.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)
    private val mCurrentWallpaperId: Int =
        if (FeatureFlags.loadStarted) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else -1

    init {
        // The theme is recomputed when forced, when the wallpaper ID differs from the saved one,
        // or when no ID could be read (-1), since -1 matching a missing saved value must not count
        // as unchanged.
        if (forceRestore || mCurrentWallpaperId != mSavedWallpaperId || mCurrentWallpaperId == -1) {
            host.launch {
                // Colour extraction runs on Dispatchers.Default; only the listener call returns to
                // the host's coroutine context.
                val result = withContext(Dispatchers.Default) {
                    computeTheme()
                }
                // A null result means no usable colour was found, so the listener is not called at
                // all.
                if (result != null) {
                    listener(result)
                }
            }
        }
    }

    /**
     * Loads the current wallpaper [Drawable]. For the Muzei live wallpaper the current
     * artwork is used, for other live wallpapers their thumbnail.
     */
    private fun loadWallpaperDrawable(): Drawable? {
        val info = wallpaperManager.wallpaperInfo
        if (info != null) {
            // Muzei's own artwork is read instead of the live wallpaper thumbnail; any failure or
            // a null bitmap yields no drawable.
            if (info.packageName == "net.nurik.roman.muzei") {
                val bmp = try {
                    ArtworkLoader.loadCurrentArtwork(context)
                } catch (t: Throwable) {
                    return null
                } ?: return null
                return BitmapDrawable(null, bmp)
            }
            return info.loadThumbnail(context.packageManager)
        }
        // Reading the static wallpaper drawable can throw, so failures are treated as no
        // wallpaper.
        return try {
            wallpaperManager.drawable
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Computes the accent [DependencyRule] (and drawable theme hints) for the current wallpaper.
     *
     * Colour priority:
     *  1. [WallpaperColors.getPrimaryColor()][android.app.WallpaperColors.primaryColor], when [FeatureFlags.monet] is set
     *  2. Palette extraction via [WallpaperPalette] from the wallpaper drawable
     *
     * Returns null when no usable colour is found.
     */
    fun computeTheme(): WallpaperTheme? {
        var color: Int? = null
        var hints = 0

        if (FeatureFlags.monet) {
            val colors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            if (colors != null) {
                color = colors.primaryColor.toArgb()
                try {
                    // getColorHints is looked up reflectively; if the call fails, hints stay 0 and
                    // the primary colour is still used.
                    val m = WallpaperColors::class.java.getDeclaredMethod("getColorHints")
                    hints = m.invoke(colors) as Int
                } catch (e: Exception) {
                    // getColorHints() not available; proceed without hints.
                    LauncherUtils.logException(e, "getColorHints not available")
                }
            }
        }

        if (color == null) {
            val drawable = loadWallpaperDrawable()
            if (drawable != null) {
                val palette = if (drawable is BitmapDrawable) {
                    // A recycled bitmap cannot be read, so no palette is built from it.
                    if (drawable.bitmap.isRecycled) null else WallpaperPalette.fromBitmap(drawable.bitmap)
                } else {
                    WallpaperPalette.fromDrawable(drawable)
                }
                if (palette != null) {
                    color = palette.color
                    hints = palette.hints
                }
            }
        }

        // A colour of 0 (fully transparent black) is treated as no colour.
        if (color == null || color == 0) {
            return null
        }

        // Alpha is forced to 255, e.g. 0x80FF0000 becomes 0xFFFF0000, so the accent is always
        // opaque.
        val opaqueColor = if (Color.alpha(color) != 255) ColorUtils.setAlphaComponent(color, 255) else color
        val accentColor = DependencyRule.create(context, opaqueColor)
        if (!accentColor.isValid) {
            return null
        }

        // Bit 1 of the hints marks dark and bit 2 marks light; with hints 3 both flags are true.
        val isColorExtractDark = hints and 1 == 1
        val isColorExtractLight = hints and 2 == 2
        return WallpaperTheme(mCurrentWallpaperId, accentColor, isColorExtractDark, isColorExtractLight)
    }

    /**
     * Result of checking the wallpaper state.
     */
    class WallpaperTheme(
        val wallpaperId: Int,
        val palette: DependencyRule,
        val isDark: Boolean,
        val isLight: Boolean
    )

    companion object
}
