/*
 * Helpers that read values from the context's theme and resources and build tinted drawables. Each
 * theme getter resolves one attribute into a TypedValue, which callers may pass in to reuse, then
 * reads a different field of it.
 */
package app.purchase

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R

/**
 * mutate() stops tint changes from reaching other drawables that share the same constant state
 * before wrapping.
 */
fun Drawable.mutateCompat(): Drawable = DrawableCompat.wrap(mutate())

fun Context.getThemeDimension(
    attr: Int,
    value: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Float {
    theme.resolveAttribute(attr, value, resolveRefs)
    return value.getDimension(resources.displayMetrics)
}

fun Context.getThemeResourceId(
    attr: Int,
    value: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    theme.resolveAttribute(attr, value, resolveRefs)
    return value.resourceId
}

fun Context.getThemeData(attr: Int, value: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attr, value, resolveRefs)
    return value.data
}

fun Context.getThemeBoolean(attr: Int, value: TypedValue = TypedValue(), resolveRefs: Boolean = true): Boolean {
    theme.resolveAttribute(attr, value, resolveRefs)
    // Any nonzero data counts as true.
    return value.data != 0
}

fun Context.getDimensionRes(@DimenRes resId: Int): Float = resources.getDimension(resId)

fun <T> Context.withStyledAttributes(
    vararg attrs: Int,
    block: TypedArray.() -> T
): T {
    // Recycling in finally releases the TypedArray even if block throws, so block must extract its
    // result before returning.
    val styledAttrs = obtainStyledAttributes(attrs)
    try {
        return styledAttrs.block()
    } finally {
        styledAttrs.recycle()
    }
}

fun Context.createBackground(drawable: Drawable): Drawable =
    withStyledAttributes(R.attr.onBackgroundColor, R.attr.backgroundColorSecondary) {
        TintedDrawable(
            this@createBackground,
            drawable,
            getColor(0, 0),
            getColor(1, 0)
        )
    }

fun Context.getDensity() = resources.displayMetrics.density

fun Drawable.overrideTint(@ColorInt color: Int) {
    // Clear any tint list so the plain tint takes effect
    setTintList(null)
    setTint(color)
}
