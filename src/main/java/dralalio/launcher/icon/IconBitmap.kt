package dralalio.launcher.icon

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

/**
 * A drawable of a finished icon bitmap (decoded from storage or composed from a pack's layers),
 * drawn at whatever bounds it is given.
 */
class IconBitmap(bitmap: Bitmap) : BitmapDrawable(null as Resources?, bitmap)
