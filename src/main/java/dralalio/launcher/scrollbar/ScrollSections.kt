/*
 * Aliases and extension functions that let scrollbar code use the launcher's item, presenter and
 * layout types under scrollbar names. Each extension only forwards. Text goes to getText and icons
 * to iconForSize. Edit mode comes from the scrollbar presenter; getSettings and getCallbacks
 * return the same editMode object. Offsets and heights come from ItemListener, turned from Int
 * into Float for drawing. The resting top centres on the midpoint of top and bottom: top 100 and
 * bottom 500 pass 300 to computeCenteredTop. position is always 0.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import app.purchase.ItemListener
import dralalio.launcher.core.LauncherContext

/** What the scrollbar's touch throttle is doing: idle, scrolled once, or holding a further scroll. */
typealias ScrollState = IconOverride

/** A letter section of the scrollbar. */
typealias AlphabeticSection = CharacterItem

/** An icon section of the scrollbar (favourites, suggestions, settings). */
typealias IconScrollSection = TintedIconItem

/** The scrollbar's icon entries (the settings entry) are tinted icon sections. */
typealias AppItem = TintedIconItem

/**
 * Read through getText on every access.
 */
val AlphabeticSection.text: String get() = getText()

/**
 * context is not used; only sizePx picks the icon.
 */
fun IconScrollSection.baseIcon(context: Context, sizePx: Int): Drawable? = iconForSize(sizePx)

/** Edit mode's selection, which the section scrollbar asks about on a double tap. */
fun LauncherContext.getSettings(): ScrollbarPresenter.EditMode = scrollbarPresenter.editMode

/** The section scrollbar's tap callback. */
fun LauncherContext.getCallbacks(): ScrollbarPresenter.EditMode = scrollbarPresenter.editMode

/** The list's layout metrics the scrollbar lays its track out by. */
fun LauncherContext.getListMetrics(): ItemListener = itemListener

/** The top of the list area: below the status bar and the toolbar. */
val ItemListener.scrollOffsetCompat: Float get() = topOffset.toFloat()

/** The bottom of the list area: above the navigation bar. */
fun ItemListener.getSectionHeight(): Float = usableHeight.toFloat()

/** The track's length for [sections] sections. */
fun ItemListener.getSectionCountHeight(sections: Int): Float = computeScrollbarOffset(sections).toFloat()

/** The track's resting top: centred between [top] and [bottom], kept inside the list area. */
fun ItemListener.computeCellTop(top: Int, bottom: Int, extent: Int): Float =
    computeCenteredTop((top + bottom) / 2, extent).toFloat()

/**
 * How far below the list's top padding a section the scrollbar jumps to comes to rest: the padding
 * already keeps rows clear of the toolbar, so the section's first row lands right at it.
 */
val ItemListener.position: Int get() = 0
