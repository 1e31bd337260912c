package app.purchase

import android.app.AlarmManager
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.ViewAnimations
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class Item(
    protected val launcher: DialogHost,
    private val settings: PackageUserKey,
    private val binder: Anchor
) : Displayable {

    protected val context: Context = launcher.context
    private val rankCounter = AtomicInteger()
    private val spanY = AtomicInteger()

    lateinit var section: ScrollItem
        private set
    override lateinit var title: String
        protected set

    var position: Int = 0
        private set

    override var isIconLoaded: Boolean = false

    @get:JvmName("iconValue") @set:JvmName("setIconValue")
    var icon: Drawable? = null

    lateinit var label: String
        private set

    private var nextRefreshTime: Long = 0
    private var nextLogTime: Long = 0

    val itemId get() = binder.itemId

    /** The item's place in the model, as its launches are stored ([LaunchEvent]). */
    val type: Anchor get() = binder
    val titleNonNull get() = title

    override val isPinned: Boolean
        get() = false

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    open fun canOpen() = true

    /** Whether the details popup lets the user edit this item's name and icon. */
    open val isRenamable: Boolean
        get() = true

    val titleKey: String
        get() = settings.titleKey

    override fun getIcon(): Drawable? = icon

    fun setRank(rank: Int) {
        this.rankCounter.set(rank)
    }

    fun getSpanY() = this.spanY.get()
    fun getRank() = this.rankCounter.get()

    /** How much the item is used (the stored usage level); higher sorts first among equal ranks. */
    val usageCount: Int get() = getSpanY()

    /** The usage level the most-used ranking computed. */
    fun setLevel(level: Int) {
        this.spanY.set(level)
    }

    val rank: Int
        @JvmName("rankValue") get() = getRank()

    fun getSettings() = settings

    /** The item's package and user. */
    val packageUserKey get() = settings

    /** True while the section the scrollbar touches ([receive]) is the item's own; at first every item is. */
    var isSelectable = true
        private set

    /** The section scrollbar touched [touched]: the item is selectable while it is in that section. */
    fun receive(touched: ScrollItem) {
        isSelectable = !this::section.isInitialized || section == touched
    }

    open fun onBoundsChanged(launcher: LauncherContext, bounds: Rect, viewBundle: Bundle) {
        // no-op by default
    }

    abstract fun onOpen(
        launcher: LauncherContext,
        sourceView: View? = null,
        info: ItemHolder? = null,
        viewBundle: Bundle? = ViewAnimations.makeLaunchOptions(sourceView)
    )

    protected fun setup(
        id: Int,
        title: String,
        label: String,
        icon: Drawable?,
        position: Int,
        section: ScrollItem,
        rank: Int,
        spanY: Int
    ) {
        // Throws IllegalArgumentException unless the id matches the binder's id.
        require(id == binder.id) { "id doesn't match: $id vs ${binder.id}" }
        this.title = title
        this.label = label
        this.position = position
        this.section = section
        this.rankCounter.set(rank)
        this.spanY.set(spanY)

        setIcon(icon)
        // A null icon leaves isIconLoaded false, so a later load will still be attempted.
        isIconLoaded = getIcon() != null
    }

    open fun onLongClick(launcher: LauncherContext) {
        // Subclasses that support long click must override this.
        throw UnsupportedOperationException()
    }

    /** Checks the item before it is stored (its id is set: [requireValidId]). */
    fun prepare() {
        requireValidId()
    }

    fun requireValidId(): Item {
        // Throws IllegalStateException when the binder id is 0.
        check(binder.id != 0) { "ItemInfo ID is 0" }
        return this
    }

    fun shouldRefresh(now: Long): Boolean {
        if (now >= nextRefreshTime) {
            // Returns true at most once per half hour and schedules the next refresh. With now =
            // 1000 ms, the next refresh is due at 1000 + 1800000 = 1801000 ms.
            this.nextRefreshTime = now + AlarmManager.INTERVAL_HALF_HOUR
            return true
        }
        return false
    }

    /** Whether a launch at [now] goes to analytics: at most once every three minutes for an item. */
    fun shouldLog(now: Long): Boolean {
        if (now < nextLogTime) return false
        nextLogTime = now + 180_000L
        return true
    }

    /**
     * The item was started from the row of [source]: the launch is logged and stored in the usage
     * history, which the most-used ranking reads. A start without a row is not recorded.
     */
    fun onLaunched(launcher: LauncherContext, source: ItemHolder?) {
        source?.row?.let { launcher.analytics.logLaunch(launcher, this, it) }
    }

    /**
     * Equality and hash depend only on the binder, so items with the same binder are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Item) return false

        return binder == other.binder
    }

    override fun hashCode(): Int {
        return binder.hashCode()
    }

    override fun toString(): String {
        return "$title($binder)"
    }

    fun getBinder(): Anchor {
        return binder
    }

    /** The stored feeds name the binder the item's anchor. */
    fun getAnchor(): Anchor = binder

    abstract override fun loadIcon(): Drawable?

    protected suspend fun loadIconAsync(): Drawable? {
        if (isIconLoaded) return getIcon()
        // loadIcon runs on the IO dispatcher and never on the caller's thread.
        val icon = withContext(Dispatchers.IO) {
            loadIcon()
        }
        setIcon(icon)
        // Marked loaded even when loadIcon returned null, so a null result is not retried.
        isIconLoaded = true
        return getIcon()
    }

    fun loadImageInto(target: ImageTarget) {
        if (isIconLoaded) {
            target.onLoaded(getIcon())
            return
        }
        val job = launcher.launch {
            loadIconAsync()
            // the target may have been rebound while the icon was loading
            if (isActive) {
                target.setImage(getIcon())
            }
        }
        // The target keeps the job so it can cancel the load if it is rebound.
        target.setJob(job)
    }

    abstract fun isMovable(): Boolean

    protected fun openRemoveConfirmationDialog(@StringRes id: Int,
                                               listener: ((SimpleSheetDialog, v: View) -> Unit)) {
        launcher.launch {
            // The dialog opens only after the icon load finishes.
            val drawable = loadIconAsync()
            launcher.dialogManager.showDialog {
                setTitle(titleNonNull)
                setIcon(drawable, false)
                setMessageRes(id)
                setPositiveButtonRes(R.string.button_okay, listener = listener)
                setNegativeListener()
            }
        }
    }

    protected fun showPopup(launcher: LauncherContext, holder: ItemHolder) {
        logPopup(this.launcher.popupContainer, launcher, this, holder)
    }

    companion object {

        fun getComparator(launcher: DialogHost): Comparator<Item> {
            // Smart sort is used when the preference is unset.
            return if (launcher.prefs.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                smartSortComparator
            } else {
                titleComparator
            }
        }

        private val smartSortComparator = Comparator<Item> { info1, info2 ->
            var result = info1.section.compareTo(info2.section)
            if (result != 0) return@Comparator result
            // Higher rank sorts first within a section.
            result = info2.getRank() - info1.getRank()
            if (result != 0) return@Comparator result
            // Higher spanY sorts first when ranks tie.
            result = info2.getSpanY() - info1.getSpanY()
            if (result != 0) return@Comparator result
            result = info1.label.compareTo(info2.label)
            if (result != 0) return@Comparator result
            // Final tie-break: the higher id sorts first, so items that differ only by id get a
            // fixed order.
            info2.binder.id - info1.binder.id
        }

        private val titleComparator = Comparator<Item> { info1, info2 ->
            var result = info1.section.compareTo(info2.section)
            if (result != 0) return@Comparator result
            result = info1.label.compareTo(info2.label)
            if (result != 0) return@Comparator result
            info2.binder.id - info1.binder.id
        }
    }

}
