/*
 * Builds a decorated launcher icon from layers named by an IconSpec, in a square of the current
 * icon size. The background, foreground and optional mask come from the spec's package resources
 * once, at construction; a missing name or resource leaves that layer null. composeIcon draws the
 * background, then the original icon scaled and centred with the mask cut out, then the
 * foreground, returning the original when no layer exists or the bitmap can't be allocated.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class IconLayers(private val spec: IconSpec, decoder: IconManager) {
  private val width = decoder.currentIconSizePx()
  private val height = decoder.currentIconSizePx()
  private val scale = spec.scale()
  private val scaledWidth = width * scale
  private val scaledHeight = height * scale
  /**
   * Centres the scaled icon: a 192 px icon at scale 0.75 gives scaledWidth 144 and offsetX 24.
   */
  private val offsetX = (width - scaledWidth) / 2
  private val offsetY = (height - scaledHeight) / 2
  private val resources = spec.resources()
  /**
   * Layer bounds are set once to the full icon square and reused on every compose.
   */
  private val background = loadDrawable(spec.backgroundName())?.apply { setBounds(0, 0, width, height) }
  private val foreground = loadDrawable(spec.foregroundName())?.apply { setBounds(0, 0, width, height) }
  private val mask = spec.maskName()?.let { maskName -> BitmapFactory.decodeResource(resources, resourceId(maskName)) }
  // Without any layer the original icon is returned unchanged
  private val empty = background == null && mask == null && foreground == null

  /**
   * Draws the drawable into a fresh bitmap of the given size at the scaled, centred bounds, then
   * optionally applies the mask, and wraps the result in a new BitmapDrawable.
   */
  private fun applyMask(context: Context, drawable: Drawable, width: Int, height: Int): Drawable {
    val dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas()
    canvas.setBitmap(dest)
    drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
    drawable.draw(canvas)
    if (mask != null) {
      // Cut the mask shape out of the drawn icon
      val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
      maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
      // With DST_OUT, icon pixels under opaque mask pixels are erased; the mask is stretched to
      // the full square without filtering.
      canvas.drawBitmap(Bitmap.createScaledBitmap(mask, width, height, false), 0f, 0f, maskPaint)
    }
    return BitmapDrawable(context.getResources(), dest)
  }

  /**
   * A null name and a resource that isn't found both give a null layer, which is then skipped when
   * drawing.
   */
  private fun loadDrawable(name: String?): Drawable? {
    if (name == null) return null
    return try {
      resources.getDrawable(resourceId(name), null)
    } catch (e: Resources.NotFoundException) {
      null
    }

  }

  private fun resourceId(name: String): Int {
    // Looks the name up among drawables of the spec's package; an unknown name gives 0.
    return resources.getIdentifier(name, "drawable", spec.packageName())
  }

  fun composeIcon(context: Context, originDrawable: Drawable): Drawable {
    if (empty) {
      return originDrawable
    }
    val dest: Bitmap
    try {
      dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    } catch (e: OutOfMemoryError) {
      return originDrawable
    }

    val canvas = Canvas(dest)
    background?.draw(canvas)
    originDrawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
    // Drawn at full bounds, since applyMask has already placed the icon centred inside its own
    // bitmap.
    applyMask(context, originDrawable, width, height).apply {
      setBounds(0, 0, width, height)
      draw(canvas)
    }
    foreground?.draw(canvas)
    return IconBitmap(dest)
  }
}
