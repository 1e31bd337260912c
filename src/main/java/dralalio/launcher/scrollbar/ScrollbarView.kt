package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout

/**
 * The home list's frame: the rubber-band overscroll of [RubberBandLayout] plus the section scrollbar, which
 * it draws over the list and which gets the touches that start on it.
 */
class ScrollbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RubberBandLayout(context, attrs, defStyleAttr) {

    /** Colour of the section letters, drawn straight on the wallpaper. */
    val textColorOnWallpaper: Int = Color.WHITE

    /** Shadow under the letters so they stay readable on light wallpapers. */
    val textShadowColorOnWallpaper: Int = 0x80000000.toInt()

    /** Size of a section icon in the track. */
    val iconSize: Int = resources.getDimensionPixelSize(R.dimen.primary_text_size)

    /** Given to the list so its edges pull this layout instead of drawing a glow. */
    val edgeEffectFactory: RecyclerView.EdgeEffectFactory = createEdgeEffectFactory()

    private var scrollbarEnabled = true

    var contentInsetTop = 0
        private set
    var contentInsetBottom = 0
        private set

    init {
        setWillNotDraw(false)
    }

    fun setScrollbarEnabled(enabled: Boolean) {
        if (scrollbarEnabled == enabled) return
        scrollbarEnabled = enabled
        invalidate()
    }

    /** Keeps the list's content clear of the toolbar at the top and of a scrim at the bottom. */
    fun setContentInsets(top: Int, bottom: Int) {
        if (contentInsetTop == top && contentInsetBottom == bottom) return
        contentInsetTop = top
        contentInsetBottom = bottom
        invalidate()
    }
}
