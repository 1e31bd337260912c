/*
 * Wraps a loaded icon bitmap with its PNG bytes and average colour, both worked out on first read;
 * CustomIconEditor stores them in a CustomIcon row.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Color

/**
 * A loaded icon ready to be stored: the [icon] bitmap, its PNG [bytes] and its average opaque
 * [color] (0 when the icon has no opaque pixel), which the dots pack tints with.
 */
class IconData(val icon: Bitmap) {
    val bytes: ByteArray? by lazy { IconManager.toPngBytes(icon) }

    val color: Int by lazy { averageColor(icon) }

    companion object {
        fun averageColor(bitmap: Bitmap): Int {
            // The sums are Long, so large icons cannot overflow them.
            var r = 0L
            var g = 0L
            var b = 0L
            var n = 0L
            // Every second pixel in each direction is enough for an average.
            for (y in 0 until bitmap.height step 2) {
                for (x in 0 until bitmap.width step 2) {
                    val p = bitmap.getPixel(x, y)
                    // Pixels below half opacity (alpha under 128 of 255) are left out of both the
                    // sums and the count.
                    if (Color.alpha(p) < 128) continue
                    r += Color.red(p)
                    g += Color.green(p)
                    b += Color.blue(p)
                    n++
                }
            }
            if (n == 0L) return 0
            // Integer division truncates: two opaque samples with red 255 and red 0 give red 127.
            return Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
        }
    }
}
