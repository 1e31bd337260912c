package common

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * Loads drawables, vectors included, on every supported Android version.
 */
object DrawableUtils {
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable =
        AppCompatResources.getDrawable(context, id) ?: throw IllegalArgumentException("No drawable $id")
}
