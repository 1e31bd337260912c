/*
 * Samples a wallpaper bitmap or drawable at 32 by 32 pixels and derives its dominant colour and a
 * dark or light hint. Pixels with alpha 0 are skipped. The rest are grouped by the top 4 bits of
 * each channel, and the fullest group's exact average becomes the colour. The hint compares the
 * mean luminance of the same pixels with 0.5. Both entry points return null when no visible pixel
 * remains.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * The colour of a wallpaper image: its most common colour (on a small sample of the image) and
 * hints about its brightness, bit 1 for a dark image and bit 2 for a light one.
 */
class WallpaperPalette private constructor(val color: Int, val hints: Int) {

    companion object {
        /**
         * 32 by 32, so 1024 pixels are examined whatever the image size.
         */
        private const val SAMPLE_SIZE = 32

        fun fromBitmap(bitmap: Bitmap): WallpaperPalette? {
            // An empty bitmap has nothing to sample.
            if (bitmap.width <= 0 || bitmap.height <= 0) return null
            // The filtered scale averages neighbours instead of picking single pixels.
            val sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true)
            val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
            sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
            // createScaledBitmap may return the input itself when it is already 32 by 32; the
            // check keeps the caller's bitmap from being recycled.
            if (sample !== bitmap) sample.recycle()
            return fromPixels(pixels)
        }

        fun fromDrawable(drawable: Drawable): WallpaperPalette? {
            // Starts fully transparent, so areas the drawable leaves undrawn keep alpha 0 and are
            // skipped later.
            val bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Leaves the drawable's bounds at 32 by 32 afterwards.
            drawable.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
            drawable.draw(canvas)
            val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
            bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
            bitmap.recycle()
            return fromPixels(pixels)
        }

        private fun fromPixels(pixels: IntArray): WallpaperPalette? {
            // Any alpha above 0 counts, so half-transparent pixels weigh as much as opaque ones.
            val opaque = pixels.filter { Color.alpha(it) > 0 }
            if (opaque.isEmpty()) return null
            // Colours are counted in buckets of 4 bits per channel; the fullest bucket wins.
            val buckets = opaque.groupBy { (it shr 4) and 0x0F0F0F }
            // The !! can't fail, since opaque is not empty. On a tie, the bucket met first in
            // pixel order wins, because groupBy keeps insertion order.
            val dominant = buckets.maxByOrNull { it.value.size }!!.value
            // The exact average of the bucket's pixels, not the bucket's corner colour.
            val color = average(dominant)
            // A mean between 0 and 1 over the visible pixels, with green weighted most.
            val luminance = opaque.sumOf { luminance(it) } / opaque.size
            // Exactly 0.5 counts as light.
            val hints = if (luminance < 0.5) 1 else 2
            return WallpaperPalette(color, hints)
        }

        private fun average(colors: List<Int>): Int {
            var r = 0L
            var g = 0L
            var b = 0L
            for (c in colors) {
                r += Color.red(c)
                g += Color.green(c)
                b += Color.blue(c)
            }
            val n = colors.size
            // Integer division truncates; for example, reds 10 and 13 average to 11. Color.rgb
            // always returns an opaque colour.
            return Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
        }

        private fun luminance(c: Int): Double =
            (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255.0
    }
}
