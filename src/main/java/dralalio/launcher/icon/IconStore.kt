package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import dralalio.launcher.savesystem.Database
import java.io.ByteArrayOutputStream

/**
 * The icons stored for single items: the bitmap of the custom icon chosen for an item under the
 * current icon pack, which takes the place of the icon loaded from the app.
 */
class IconStore(private val database: Database) {

    /** An icon from the store; [bytes] is null when none is stored. [flags] holds its colour. */
    class CachedIcon(val bytes: ByteArray? = null, val flags: Int = 0)

    fun getIcon(itemId: Int, itemType: Int, iconPackPackage: String): CachedIcon {
        val data = database.customIconDao().getIconData(itemId, itemType, iconPackPackage)
            ?: return CachedIcon()
        return CachedIcon(data.icon, data.iconColor)
    }

    companion object {
        /**
         * The drawable as a stored icon (PNG bytes), for as long as the icon manager that draws
         * icons through the chosen pack is not in the build (PENDING(icons)).
         */
        fun render(drawable: Drawable?): CachedIcon {
            if (drawable == null) return CachedIcon()
            val size = 96
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(Canvas(bitmap))
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return CachedIcon(stream.toByteArray(), 0)
        }
    }
}
