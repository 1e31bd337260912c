package app.purchase

import android.content.Context
import androidx.annotation.DimenRes

/**
 * A dimension resource in pixels, unrounded.
 */
fun getDimensionRes(context: Context, @DimenRes id: Int): Float = context.resources.getDimension(id)
