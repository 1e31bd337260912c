/*
 * Holds the layout state of one app widget shown as a home tile and turns it into a pixel size and
 * gravity for its AppWidgetHostView. Construction copies a stored WidgetData row through
 * restoreState. applyProviderInfo then sets the resize floors from the provider, and it must run
 * before updateWidgetSize, whose check needs both floors above zero. Width is kept as a percent of
 * the space left after margins and padding, and height in pixels, converted from and to dp by the
 * screen density. Setters that change size or gravity clear sizeUpdated, so the next
 * updateWidgetSize recomputes instead of returning early.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import app.purchase.AppKey
import app.purchase.ActionItemSource
import app.purchase.ItemHolder
import androidx.core.content.ContextCompat
import app.purchase.LauncherUtils
import app.purchase.PackageUserKey
import app.purchase.TintedDrawable
import app.purchase.Anchor

import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.R

/**
 * The user lookup is asserted non-null, so a widget row whose user serial has no matching user
 * throws during construction.
 */
class IconScaler(dialogHost: DialogHost, widgetData: WidgetData) : ActionItemSource(
        dialogHost, PackageUserKey(dialogHost, widgetData.packageName, dialogHost.userCache.getUserForSerial(widgetData.user)!!),
        Anchor(widgetData.timestamp, 1)) {
    val widgetHolder: AppKey
    private var widgetId: Int = 0
    private var widthPercent = 0
    private var defaultHeight: Int = 0
    private var height: Int = 0
    private var resizedWidth: Int = 0
    private var intent: Intent? = null
    private var flags: Int = 0
    private var tileStyle: Int = 0
    /**
     * Set by updateWidgetSize and cleared by restoreState and by the size and gravity setters;
     * while it is true, a non-forced update returns at once.
     */
    private var sizeUpdated: Boolean = false
    /**
     * These pixel floors stay 0 until applyProviderInfo runs.
     */
    private var minResizeWidth: Int = 0
    private var minResizeHeight: Int = 0
    private var minHeight: Int = 0
    private var orientation: Int = 0
    // The stored row the tile was last restored from.
    private lateinit var widget: WidgetData
    private val density: Float
        get() = context.resources.displayMetrics.density

    val heightValue: Int
        get() = height

    val widthPercentValue: Int
        get() = widthPercent

    fun getWidget(): WidgetData = widget

    val minHeightValue: Int
        get() = minHeight

    val orientationValue: Int
        get() = orientation

    val currentIntent: Intent?
        get() = intent

    // True when none of the low six flag bits are set
    fun isDefaultLayout(): Boolean {
        return flags and 0x3f == 0
    }

    fun getTileStyle(): Int {
        return tileStyle
    }

    /**
     * Clamps between minResizeHeight and the max dimension; with a floor of 100 and a maximum of
     * 600, 40 becomes 100 and 900 becomes 600. Before applyProviderInfo runs, the floor is 0.
     */
    fun clampHeight(newHeight: Int): Int {
        return newHeight.coerceIn(minResizeHeight, context.resources
                .getDimensionPixelSize(R.dimen.widget_max_resize_height))
    }

    val widgetHolderKey: AppKey
        get() = widgetHolder

    var widgetIdValue: Int
        get() = widgetId
        set(widgetId) {
            this.widgetId = widgetId
        }

    /**
     * The id is assigned before restoreState, whose id check compares against it; minResizeHeight
     * is still 0 here, so height starts at defaultHeight.
     */
    init {
        widgetHolder = AppKey(widgetData.packageName, widgetData.className, widgetData.user)
        widgetId = widgetData.widgetId
        restoreState(widgetData)
    }

    override fun onLongClick(launcherContext: LauncherContext) {
        // Any long click on this item throws.
        throw UnsupportedOperationException()
    }

    override fun onOpen(launcherContext: LauncherContext, sourceView: View?, info: ItemHolder?, viewBundle: Bundle?) {
        openRemoveConfirmationDialog(R.string.dialog_remove_widget) { dialog, view ->
            launcherContext.dataRepository.header.setItem(null)
        }
    }

    /** The details popup's remove row: asks, as a tap on the tile does, before the widget leaves home. */
    override fun delete(launcher: LauncherContext) = onOpen(launcher)

    /**
     * True while the widget manager still has provider info bound to widgetId.
     */
    override fun isInstalled() = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId) != null

    private fun setMinResizeHeight(minResizeHeight: Int) {
        this.minResizeHeight = minResizeHeight
        // Any height set earlier is replaced by the larger of the floor and defaultHeight.
        height = Math.max(minResizeHeight, defaultHeight)
    }

    fun hasFlag(flag: Int): Boolean {
        // True only when every bit of flag is set; a flag of 0 always yields true.
        return flags and flag == flag
    }

    /**
     * Sets or clears all bits of flag together. Unlike setGravityStart, it leaves sizeUpdated
     * alone, so changing bit 0x40 here shows only after a forced updateWidgetSize.
     */
    fun setFlag(flag: Int, enabled: Boolean) {
        if (enabled) {
            flags = flags or flag
        } else {
            flags = flags and flag.inv()
        }
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun setTileStyle(style: Int) {
        this.tileStyle = style
    }

    // Clears the low six flag bits
    fun clearFlags() {
        flags = flags and 0x3f.inv()
    }

    fun saveFlags() {
        // The store is given the provider's component name, not widgetId, to identify the widget.
        WidgetStore(launcher).saveWidgetFlags(ComponentName(widgetHolder.packageName, widgetHolder.className), flags)
    }

    fun setIntent(intent: Intent?) {
        this.intent = intent
    }

    override fun isMovable(): Boolean {
        return false
    }

    override fun loadIcon(): Drawable? {
        // The fourth argument is the icon's size: the mid-blue colour that stood there made an
        // icon as many pixels wide as the colour's value.
        return TintedDrawable(context, context.getDrawable(R.drawable.ic_widgets_24dp)!!,
                ContextCompat.getColor(context, R.color.white),
                context.resources.getDimensionPixelSize(R.dimen.app_icon_size))
    }

    fun updateWidgetSize(container: View, hostView: AppWidgetHostView, force: Boolean) {
        // With force, the size is recomputed even when an earlier update already ran.
        if (sizeUpdated && !force) {
            return
        }

        // Returns before sizeUpdated is set, so a later call tries again once the container has
        // been laid out.
        if (container.width <= 0) {
            LauncherUtils.logExceptionWithContext(RuntimeException("Root view width is zero. " +
                    "Aborting updating widget size"), context)
            return
        }

        // Fails with IllegalStateException when applyProviderInfo has not yet set both floors.
        check(minResizeWidth > 0 && minResizeHeight > 0 && container.width > 0 && height > 0, {
            "At least one widget dimension is invalid (<= 0): " + "containerWidth=" +
                    container.width + ", minResizeWidth=" + minResizeWidth + ", minResizeHeight=" +
                    minResizeHeight + ", height=" + height
        })

        val containerLayoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        // The old margins are added back, so the available width is measured from the full slot
        // before the style's margins are applied.
        val containerWidthWithMargins = container.width +
                containerLayoutParams.marginStart + containerLayoutParams.marginEnd
        val resources = context.resources

        // Tile style 0 keeps the tile margins, style 1 has none
        val (containerStartMargin, containerEndMargin) = when (tileStyle) {
            0 -> {
                resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin) to resources
                        .getDimensionPixelSize(R.dimen.tile_horizontalMargin)
            }
            1 -> 0 to 0
            else -> throw SwitchCaseException(tileStyle)
        }

        containerLayoutParams.marginStart = containerStartMargin
        containerLayoutParams.marginEnd = containerEndMargin
        container.layoutParams = containerLayoutParams

        // The total padding reported by the item listener is also taken off the available width.
        val paddingCompensation = launcher.itemListener.getWidgetPaddingTotal()
        val maxAllowedWidth =
                containerWidthWithMargins - containerStartMargin - containerEndMargin -
                        paddingCompensation
        val preferredWidth = (widthPercent.toFloat() / 100 * maxAllowedWidth).toInt()

        // The floor is minResizeWidth capped at maxAllowedWidth. With maxAllowedWidth 984 and
        // minResizeWidth 300, 50 percent gives 492, while 20 percent gives 196 and is raised to
        // 300; if minResizeWidth were 1200, the floor would be 984.
        resizedWidth = Math.max(preferredWidth, Math.min(maxAllowedWidth, minResizeWidth))

        // The host is told the size in dp, truncated; at density 2, 492 px becomes 246 dp.
        val widthDp = (resizedWidth / density).toInt()
        val heightDp = (height / density).toInt()

        // Handler() binds to the calling thread's looper, so the host update runs after this
        // method returns. The same size is passed as both the min and the max bounds.
        Handler().post {
            hostView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }

        // Flag 0x40 aligns the widget to the start edge
        val horizontalGravity = if (hasFlag(0x40)) Gravity.START else
            Gravity.CENTER_HORIZONTAL
        // The host view itself is laid out with the pixel width and height.
        hostView.layoutParams = FrameLayout.LayoutParams(resizedWidth, height, horizontalGravity)

        sizeUpdated = true
    }

    /**
     * Provider floors are raised to the resource minimums. minResizeHeight is also capped by the
     * max height dimension, so a provider value of 40 with bounds of 100 and 600 becomes 100, and
     * height is reset through setMinResizeHeight.
     */
    fun applyProviderInfo(providerInfo: AppWidgetProviderInfo) {
        val resources = context.resources
        val minWidth = resources.getDimensionPixelSize(R.dimen.widget_min_resize_width)
        minResizeWidth = Math.max(providerInfo.minResizeWidth, minWidth)
        val minHeight = resources.getDimensionPixelSize(R.dimen.widget_min_resize_height)
        val maxHeight = resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        setMinResizeHeight(providerInfo.minResizeHeight.coerceIn(minHeight, maxHeight))
        // Kept as the provider's raw value, without clamping.
        this.minHeight = providerInfo.minHeight
    }

    fun setDefaultHeight(default: Int) {
        this.defaultHeight = default
        // Unlike restoreState, this ignores minResizeHeight when setting height.
        height = default
        sizeUpdated = false
    }

    fun setWidthPercent(widthPercent: Int) {
        // This is a percent of the width left after margins and padding, as used in
        // updateWidgetSize.
        this.widthPercent = widthPercent
        sizeUpdated = false
    }

    fun setGravityStart(start: Boolean) {
        // Unlike setFlag, this also clears sizeUpdated, so the new gravity is applied on the next
        // update.
        this.sizeUpdated = false
        this.flags = if (start) {
            this.flags or 0x40
        } else {
            this.flags and 0x40.inv()
        }
    }

    fun saveWidgetSize() {
        // Height goes back to dp by truncating division; 200 px at density 2 stores 100.
        WidgetStore(launcher).saveWidgetSize(ComponentName(widgetHolder.packageName, widgetHolder.className), widthPercent,
                (height / density).toInt())
    }

    fun restoreState(widgetData: WidgetData) {
        // Throws IllegalArgumentException when the row belongs to another widget id.
        if (widgetData.widgetId != widgetId) throw IllegalArgumentException("Widget id doesn't match")

        widget = widgetData
        widthPercent = widgetData.width
        // The stored height is in dp; 100 dp at density 2.625 gives 262 px.
        defaultHeight = (widgetData.height * density).toInt()
        // Keeps the current floor, so restoring after applyProviderInfo never goes below the
        // provider's minimum resize height.
        height = Math.max(minResizeHeight, defaultHeight)
        sizeUpdated = false
        flags = widgetData.flags
        tileStyle = widgetData.alignment
        setup(widgetData.timestamp, widgetData.label, widgetData.normalizedLabel, null, 0,
                ScrollItem.default, 0, 0)
    }
}
