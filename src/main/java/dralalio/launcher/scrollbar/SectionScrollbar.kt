/*
 * Draws a strip of section labels, as text or icons, along one side edge of a list and lets the
 * user drag along it to pick a section. Touch input flows from onTouchEvent through
 * updateScrollDelta (horizontal pull), updateHandleTarget and layoutSections (vertical track
 * position), then sectionIndexAt and positionHandle. Two 0-to-1 animators share state with draw:
 * pressAnimator sets textScale, which slides labels in, and touchAnimator sets expandFraction,
 * which lets the track follow the finger. Picked sections go to the presenter through a 64 ms
 * polling loop driven by scrollState. Sections and view width must be supplied through setSections
 * and onSizeChanged before the metrics and layout mean anything.
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.purchase.ItemListener
import app.purchase.ListHost

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollbarItem.Entry
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils

class SectionScrollbar(
    private val launcher: LauncherContext,
    private val scrollbarView: ScrollbarView,
    private val scrollbarHandle: ScrollbarHandle,
    private val recyclerView: RecyclerView,
    private val listHost: ListHost
) : ItemListener.LayoutListener {

    private val res = launcher.context.resources
    private val callback = launcher.scrollbarPresenter

    private val scrollbarWidth = res.getDimension(R.dimen.scrollbar_width)
    private val halfScrollbarWidth = scrollbarWidth / 2.0f
    private val tileHorizontalMargin = res.getDimension(R.dimen.tile_horizontalMargin)
    private val tileHorizontalMarginEnd = res.getDimension(R.dimen.tile_horizontalMargin_end_combined)

    private val pressedOffset = res.getDimension(R.dimen.scrollbar_pressed_offset)
    /**
     * A third of the platform double-tap slop; two downs closer than this on both axes count as a
     * repeated tap.
     */
    private val tapSlop = ViewConfiguration.get(scrollbarView.context).scaledDoubleTapSlop * 0.33f
    private val handleMargin = res.getDimension(R.dimen.scrollbar_handle_margin)
    private val handleDiameter = res.getDimension(R.dimen.scrollbar_handle_diameter)
    private val handleRadius = handleDiameter / 2.0f

    /**
     * Bounds of the label track, rebuilt in layoutSections; its height divided by the section
     * count gives each row's height.
     */
    private val trackRect = RectF()
    private var scrollOffset = 0f
    private var bottomLimit = 0f
    private var scrollExtent = 0f
    private var sectionHeight = 0f
    /**
     * handleTargetY is the track's current top, while sectionHeight holds its resting top from
     * computeCellTop.
     */
    private var handleTargetY = 0f
    private var touchY = 0f
    private var showing = false
    private val textPaint: Paint
    private val textHeight: Float
    private var viewWidth = 0f
    /**
     * Taken from ItemListener.position and passed as the pixel offset to
     * scrollToPositionWithOffset.
     */
    private var listPosition = 0
    private var textBaselineY = 0f
    private var textX = 0f
    private var scrollbarLeft = 0f
    private var pressedOnHandle = false
    /**
     * scrollDelta is the horizontal pull in pixels; overscrollFactor is that pull as a fraction of
     * the view width and sets how wide the bounce bump spreads.
     */
    private var scrollDelta = 0f
    private var overscrollFactor = 0f
    private var touchActive = false
    /** Whether the scrollbar is being touched (dragged) now. */
    val isTouchActive: Boolean get() = touchActive
    private var dragging = false
    private var touchDownX = 0f
    private var scrollState = ScrollState.IDLE
    private val handler = Handler()
    private val scrollCheckRunnable: Runnable
    private var iconOffsetX = 0f
    private var textPaddingY = 0f
    /**
     * -1 means no section is selected; any other value is an index into sections.
     */
    private var sectionIndex = -1
    private var sectionCount = 0
    private var itemHeight = 0f
    private var firstSectionOffset = 0f
    private var sectionFraction = 0f
    private var currentSectionText: String? = null
    private var currentSection: Entry? = null
    private var sectionIcon: Drawable? = null
    private var textScale = 0f
    private val pressAnimator: ValueAnimator
    private var expandFraction = 0f
    private val touchAnimator: ValueAnimator
    private var sections: List<Entry> = emptyList()
    private var lastTapTime = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f
    private val primaryTextSize = res.getDimensionPixelSize(R.dimen.primary_text_size)
    private var lastSection: ScrollItem? = null
    /**
     * Starts as null so the first updatePressAnimation call always acts.
     */
    private var lastVisible: Boolean? = null

    init {
        // Drives textScale, which draw uses to slide labels between the edge and the track centre.
        val va1 = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration = res.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener {
                textScale = animatedFraction
                scrollbarView.invalidate()
            }
        }
        pressAnimator = va1
        // Drives expandFraction; each frame recomputes the track top with
        // updateHandleTarget(false) because the invalidate call follows anyway.
        val va2 = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration = res.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener {
                expandFraction = animatedFraction
                updateHandleTarget(false)
                scrollbarView.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // While this is true, draw keeps painting and bounceOffset scales its bump by
                    // expandFraction.
                    dragging = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    dragging = false
                    scrollbarView.invalidate()
                }
            })
        }
        touchAnimator = va2

        // Reports at most once per tick: a section change during SCROLLED sets BLOCKED_SCROLL, so
        // the next tick reports again, while a quiet tick returns to IDLE and ends the loop.
        scrollCheckRunnable = Runnable {
            if (scrollState == ScrollState.BLOCKED_SCROLL) {
                scrollState = ScrollState.SCROLLED
                scheduleScrollCheck()
            } else {
                scrollState = ScrollState.IDLE
            }
        }

        val paint = Paint().apply {
            color = scrollbarView.textColorOnWallpaper
            isAntiAlias = true
            textSize = primaryTextSize.toFloat()
        }
        textPaint = Paint(paint)
        // The font settings' typeface for custom elements (FontSettings.typefaces).
        textPaint.typeface = launcher.textManager.typefaces.pick(true, false)
        // Approximate glyph box height, 4/3 of the width of "M"; it sizes icons and their vertical
        // padding.
        textHeight = textPaint.measureText("M") * 1.3333334f
        val color = scrollbarView.textShadowColorOnWallpaper
        // A shadow is added only when the shadow colour has some alpha.
        if (Color.alpha(color) > 0) {
            textPaint.setShadowLayer(
                res.getInteger(R.integer.shadow_radius).toFloat(),
                0.0f,
                res.getInteger(R.integer.shadow_dy).toFloat(),
                color
            )
        }
    }

    /**
     * Splits the track into equal rows, e.g. top 100, height 400 and 8 sections give 50 px rows,
     * so y 260 maps to (160 / 50) = 3. Points above the track map to 0 and points at or below its
     * bottom map to the last index; an empty list gives -1.
     */
    private fun sectionIndexAt(y: Float): Int {
        var size = sections.size
        if (size == 0) return -1
        if (y < trackRect.top) return 0
        if (y >= trackRect.top + trackRect.height()) {
            size--
        } else {
            size = ((y - trackRect.top) / (trackRect.height() / size)).toInt()
        }
        return size
    }

    /**
     * With no current section the loop stops in IDLE; otherwise the entry is reported only while
     * the finger is down, and the check is re-posted.
     */
    private fun scheduleScrollCheck() {
        val vp = currentSection
        if (vp == null) {
            scrollState = ScrollState.IDLE
            return
        }
        if (touchActive) {
            callback.handleEntry(this, vp)
        }
        handler.postDelayed(scrollCheckRunnable, 64L)
    }

    // Moves the track toward the touch point while dragging, or back to its resting position otherwise.
    private fun updateHandleTarget(z: Boolean) {
        if (touchActive) {
            if (touchY < handleTargetY) {
                // Blends the finger position, held at or below scrollOffset, with the resting top
                // by expandFraction. With touchY 200, scrollOffset 100, sectionHeight 400 and
                // fraction 0.5, the top becomes 300. A finger inside the track leaves it
                // unchanged.
                handleTargetY = touchY.coerceAtLeast(scrollOffset) * expandFraction + sectionHeight * (1.0f - expandFraction)
                layoutSections(z)
            } else {
                if (touchY > handleTargetY + scrollExtent) {
                    // Here the track's bottom edge is aimed at the finger, with the finger held at
                    // or above bottomLimit, so the top is the finger minus the extent.
                    handleTargetY = (touchY.coerceAtMost(bottomLimit) - scrollExtent) * expandFraction + sectionHeight * (1.0f - expandFraction)
                    layoutSections(z)
                }
            }
        } else {
            // As touchAnimator reverses, expandFraction falls and this pulls the top back toward
            // sectionHeight.
            handleTargetY = sectionHeight * (1.0f - expandFraction) + handleTargetY * expandFraction
            layoutSections(z)
        }
    }

    private fun setCurrentSection(vp: Entry?) {
        currentSection = vp
        scrollbarHandle.setCurrentSection(vp?.section ?: null)
    }

    private fun layoutSections(z: Boolean) {
        if (sections.isNotEmpty()) {
            // In RTL the track hugs the left edge; otherwise it sits at the right edge,
            // scrollbarWidth wide and scrollExtent tall.
            val newRect = RectF(
                if (ViewUtils.instance.isRtl) 0f else viewWidth - scrollbarWidth,
                handleTargetY,
                (if (ViewUtils.instance.isRtl) scrollbarWidth else viewWidth),
                handleTargetY + scrollExtent
            )
            trackRect.set(newRect)
            itemHeight = trackRect.height() / sections.size
            // Centres one text line vertically in each row; textPaddingY and iconOffsetX centre a
            // textHeight-sized icon the same way.
            firstSectionOffset = (itemHeight - (textPaint.descent() - textPaint.ascent())) / 2.0f
            textPaddingY = (itemHeight - textHeight) / 2.0f
            iconOffsetX = (scrollbarWidth - textHeight) / 2.0f
            scrollbarLeft = trackRect.left
        }
        if (z) {
            scrollbarView.invalidate()
        }
    }

    private fun updateMetrics() {
        if (sections.isNotEmpty()) {
            // Reads offset, limit and extent from the launcher's list metrics each time the layout
            // or sections change.
            val metrics = launcher.getListMetrics()
            scrollOffset = metrics.scrollOffsetCompat
            bottomLimit = metrics.getSectionHeight()
            scrollExtent = metrics.getSectionCountHeight(sections.size)
            sectionHeight = metrics.computeCellTop(scrollOffset.toInt(), bottomLimit.toInt(), scrollExtent.toInt())
            // While a finger is down the track keeps its current top so it doesn't jump under the
            // finger.
            if (!touchActive) {
                handleTargetY = sectionHeight
            }
            layoutSections(true)
        } else {
            scrollbarView.invalidate()
        }
    }

    private fun positionHandle() {
        // Puts the handle beside the track on its inner side, pushed further inward by
        // scrollDelta, and centres it vertically on the finger.
        scrollbarHandle.x = if (ViewUtils.instance.isRtl) {
            scrollbarLeft + trackRect.width() / 2.0f + scrollDelta + handleMargin
        } else {
            scrollbarLeft + trackRect.width() / 2.0f - scrollDelta - handleMargin - handleDiameter
        }
        scrollbarHandle.y = touchY - handleRadius
        scrollbarHandle.invalidate()
    }

    // Horizontal displacement that falls off with the distance from the touched section.
    private fun bounceOffset(factor: Float): Float {
        if (overscrollFactor != 0.0f && (dragging || touchActive)) {
            // Computes 2^(-4 f² / overscrollFactor), which is 1 for the touched row and falls off
            // with distance. For example, overscrollFactor 0.25 and f 0.25 give 2^-1 = 0.5, half
            // the pull. RTL flips the sign so labels move the other way.
            var b = Math.pow(2.0, (-4 * factor * factor * (1 / overscrollFactor).toDouble())).toFloat()
            if (ViewUtils.instance.isRtl) b = -b
            return if (dragging) b * expandFraction else b
        }
        return 0f
    }

    private fun updateScrollDelta() {
        val maxDelta: Float
        val overscroll: Float
        // A touch that began in the edge zone gets a fixed pull; otherwise the pull is the
        // distance from the finger to the track's edge plus pressedOffset, capped so the handle
        // and its margins stay inside the view.
        if (pressedOnHandle) {
            maxDelta = pressedOffset
            overscroll = pressedOffset
        } else {
            maxDelta = (viewWidth - halfScrollbarWidth) - handleMargin - handleDiameter - handleMargin
            overscroll = (if (ViewUtils.instance.isRtl) touchDownX else viewWidth - touchDownX) + pressedOffset
        }
        // For example, viewWidth 1000, x 700 and pressedOffset 20 give 320, which is then clamped
        // between 0 and maxDelta.
        scrollDelta = overscroll.coerceAtMost(maxDelta).coerceAtLeast(0.0f)
        overscrollFactor = scrollDelta / viewWidth
    }

    fun setSections(list: List<Entry>) {
        sections = list
        // Metrics must be refreshed before updatePressAnimation, which checks whether the list is
        // empty to decide visibility.
        updateMetrics()
        updatePressAnimation()
    }

    fun draw(canvas: Canvas) {
        // Labels are painted only while visible, touched, or still animating in or out.
        if (touchActive || showing || dragging || pressAnimator.isRunning) {
            sectionCount = sections.size
            if (sectionCount == 0) return
            for (i in 0 until sectionCount) {
                // This is the bottom of row i as a fraction of the track; it is compared against
                // the finger's fraction, measured half a row lower, to get the bounce distance.
                sectionFraction = (i + 1).toFloat() / sectionCount
                lastSection = sections[i].section
                when (lastSection) {
                    is AlphabeticSection -> {
                        val text = (lastSection as AlphabeticSection).text
                        currentSectionText = text
                        // At textScale 0 the text starts at left + scrollbarWidth; at 1 it is
                        // centred in the track. For example, width 40 and text width 20 give left
                        // + 10.
                        textX = scrollbarLeft + (scrollbarWidth + ((scrollbarWidth - textPaint.measureText(text)) / 2.0f - scrollbarWidth) * textScale)
                        textX -= bounceOffset(sectionFraction - (touchY - trackRect.top + itemHeight / 2) / trackRect.height()) * scrollDelta
                        // The row top plus the centring offset, minus ascent, gives the baseline.
                        textBaselineY = trackRect.top + itemHeight * i + firstSectionOffset - textPaint.ascent()
                        canvas.drawText(text, textX, textBaselineY, textPaint)
                    }
                    is IconScrollSection -> {
                        val item = sections[i].section as IconScrollSection
                        sectionIcon = item.baseIcon(scrollbarView.context, scrollbarView.iconSize)
                        textX = scrollbarLeft + (scrollbarWidth + (iconOffsetX - scrollbarWidth) * textScale)
                        textX -= bounceOffset(sectionFraction - (touchY - trackRect.top + itemHeight / 2) / trackRect.height()) * scrollDelta
                        textBaselineY = trackRect.top + itemHeight * i + textPaddingY
                        sectionIcon?.setBounds(textX.toInt(), textBaselineY.toInt(), (textX + textHeight).toInt(), (textBaselineY + textHeight).toInt())
                        sectionIcon?.draw(canvas)
                    }
                    else -> throw SwitchCaseException((lastSection as ScrollItem).getSectionType())
                }
            }
        }
    }

    /**
     * Edge zones with the width of the tile margins; onTouchEvent uses them to set
     * pressedOnHandle.
     */
    fun isInLeftZone(x: Float): Boolean {
        return x <= tileHorizontalMargin
    }

    fun isInRightZone(x: Float): Boolean {
        return x >= viewWidth - tileHorizontalMarginEnd
    }

    /**
     * Does nothing unless a touch is active. With the flag set the track eases back as
     * touchAnimator reverses; without it, pull and position snap at once.
     */
    fun release(flag: Boolean) {
        if (!touchActive) return
        scrollState = ScrollState.IDLE
        if (flag) {
            touchAnimator.reverse()
        } else {
            scrollDelta = 0.0f
            overscrollFactor = 0.0f
            handleTargetY = sectionHeight
            layoutSections(true)
        }
        sectionIndex = -1
        setCurrentSection(null)
        touchActive = false
        updatePressAnimation()
        // Posted so that a new ACTION_DOWN arriving first keeps list scrolling disabled and
        // selection on.
        Handler().post {
            if (!touchActive) {
                listHost.setScrollEnabled(true)
                callback.setSelecting(this, false, sectionIndex)
            }
        }
    }

    override fun onLayoutChanged(cs: ItemListener) {
        listPosition = cs.position
        updateMetrics()
    }

    fun onMeasure(width: Int, height: Int) {
        scrollbarHandle.setSize(width, height)
    }

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat()
        updateMetrics()
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (sections.isEmpty()) return false
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // In RTL the right zone counts, in LTR the left one.
                    pressedOnHandle = if (ViewUtils.instance.isRtl) isInRightZone(event.x) else isInLeftZone(event.x)
                    touchActive = true
                    updatePressAnimation()
                    listHost.setScrollEnabled(false)
                    callback.setSelecting(this, true, sectionIndex)
                    touchY = event.y
                    val now = event.eventTime
                    // A second down within 300 ms and tapSlop, while the settings report
                    // selecting, is handed to onScrollbarTapped and ends handling early without
                    // updating the last-tap record.
                    if (now - lastTapTime <= 300 && Math.abs(event.x - lastTapX) <= tapSlop && Math.abs(event.y - lastTapY) <= tapSlop && launcher.getSettings().isSelecting()) {
                        launcher.getCallbacks().onScrollbarTapped()
                        return true
                    }
                    lastTapTime = now
                    lastTapX = event.x
                    lastTapY = event.y
                    // Reversing a running animator lets a quick re-press turn a collapse back into
                    // an expand.
                    if (!touchAnimator.isRunning) {
                        touchAnimator.start()
                    } else {
                        touchAnimator.reverse()
                    }
                }
                // touchDownX is overwritten on every move, so the pull follows the current x.
                touchDownX = event.x
                touchY = event.y
                // A MOVE with no prior DOWN on the scrollbar only moves the handle and reports the
                // event unhandled.
                if (touchActive) {
                    updateScrollDelta()
                    updateHandleTarget(true)
                    val i = sectionIndexAt(event.y)
                    if (sectionIndex != i) {
                        sectionIndex = i
                        setCurrentSection(sections[i])
                        // From IDLE the first change reports immediately and starts the 64 ms
                        // loop; during SCROLLED a change is held as BLOCKED_SCROLL until the next
                        // tick.
                        if (scrollState == ScrollState.IDLE) {
                            scrollState = ScrollState.SCROLLED
                            scheduleScrollCheck()
                        } else if (scrollState == ScrollState.SCROLLED) {
                            scrollState = ScrollState.BLOCKED_SCROLL
                        }
                    }
                    positionHandle()
                    return true
                }
                positionHandle()
                return false
            }
            MotionEvent.ACTION_UP -> {
                release(true)
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                release(true)
                return false
            }
            else -> return false
        }
    }

    /**
     * Redraws and re-evaluates the press animation only when the shown state actually changes.
     */
    fun setShown(flag: Boolean) {
        if (showing != flag) {
            showing = flag
            updatePressAnimation()
            scrollbarView.invalidate()
        }
    }

    fun relayoutList() {
        // Smooth-scrolls the list to position 0.
        recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, 0)
    }

    fun requestListLayout() {
        recyclerView.stopScroll()
    }

    /**
     * Only lists with a LinearLayoutManager are scrolled; the offset is listPosition.
     */
    fun scrollToSection(i: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(i, listPosition)
    }

    fun scrollToSectionEntry(vp: Entry) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(vp.position, listPosition)
    }

    private fun updatePressAnimation() {
        val visible = touchActive || showing
        val effectiveVisible = visible && sections.isNotEmpty()
        // Acts only when effective visibility changes: showing plays pressAnimator forward, or
        // reverses it if it is mid-run, and hiding reverses it.
        if (lastVisible == null || lastVisible != effectiveVisible) {
            lastVisible = effectiveVisible
            if (effectiveVisible) {
                if (pressAnimator.isRunning) {
                    pressAnimator.reverse()
                } else {
                    pressAnimator.start()
                }
            } else {
                pressAnimator.reverse()
            }
        }
    }

    companion object
}
