package app.purchase

import android.content.Context
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.newDecorationList
import java.util.Objects

/**
 * A page of the launcher list (the home page, search, the custom icon search): [key] names it, its
 * stored app lists are [integers], and [parent] is the page it opens over. [BaseScreen] adds the
 * rows; the [ScreenManager] shows one page at a time.
 */
abstract class BasePreference protected constructor(
    protected val host: LauncherContext, val key: Key,
    // The page's stored app lists; the callers pass Array<Int> (favourites 4, hidden 9...).
    protected val integers: Array<Int>?, private val parent: BasePreference?
) : ItemListener.LayoutListener, FeedListener {
    open val viewHolder: ViewHolderData? = null

    open val summary: CharSequence? = null

    open val dependency: DependencyRule? = null

    private var bound = false

    open val isEnabled = false

    open val isSelectable: Boolean = true

    protected val manager: ScreenManager = host.screenManager

    var children: MutableList<Item> = mutableListOf(); protected set

    var decorations: List<ScrollbarItem.Entry> = newDecorationList(); protected set

    protected val context: Context get() = host.context

    protected val childItems get() = children

    /** Asks the manager about the parent, or about the root if there is no parent. */
    open fun isVisibleInParent(): Boolean {
        return if (parent != null) {
            manager.isVisible(parent)
        } else manager.isRootVisible
    }

    protected fun registerWithHost() {
        // Adding to the registry happens only when the manager already reports this item as
        // attached; otherwise the call does nothing.
        if (!isRegistered) {
            return
        }
        host.registry.add(this)
    }

    open val isHeader: Boolean
        get() = false

    open fun registerListeners() {
        // The item listener is dropped before the layout observer is set, so a preference is tied
        // to one of the two at a time until activate adds the listener back.
        host.itemListener.removeListener(this)
        host.layoutObserver.observe(this)
    }

    fun markBound() {
        bound = true
    }

    open fun unbind() {
        bound = false
    }

    protected val isBound get() = bound

    val isRegistered get() = manager.isAttachedTo(this)

    /** Whether the layout observer already keeps this page. */
    private val isLayoutAttached get() = this in host.layoutObserver

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is BasePreference) return false

        // Equality compares keys by reference, so two preferences count as equal only when they
        // share the same Key instance, even though hashCode hashes the key by value.
        return key === o.key
    }

    override fun hashCode() = Objects.hash(key)

    open val isClickable get() = true

    protected fun setChildrenDecorations(viewDecorationsList: List<ScrollbarItem.Entry>) {
        decorations = viewDecorationsList
    }

    /** Swaps in fresh items for the children whose package key is listed in [updateIds]. */
    fun refreshChildren(updateIds: List<PackageUserKey>) {
        // Registration is read once before the loop, so a registration change during the swaps
        // does not alter which changes get notified.
        val update = isRegistered
        for (i in children.indices) {
            val item = children[i]
            if (item is ReplaceableItem) {
                // Only wrapped children whose package key appears in updateIds are replaced; any
                // other item keeps its place, and an empty list replaces nothing.
                if (!updateIds.contains(item.wrapped().packageUserKey)) {
                    continue
                }
                children[i] = host.itemFactory.createReplacement(host, item)
                if (update) {
                    // The notified position is the index in children, so it matches the manager's
                    // positions only if the manager holds this same list.
                    manager.notifyItemChanged(i)
                }
            }
        }
    }

    open val isSwitchable get() = false

    override fun onLayoutChanged(listener: ItemListener) {}

    open fun attach() {
        registerWithHost()
        host.nodeRegistry.add(this)
        // Children are passed to the manager after this preference is in both registries.
        manager.updateChildren(children, true)
    }

    open fun activate() {
        if (!isLayoutAttached) host.layoutObserver.add(this)

        host.itemListener.addListener(this, false)
    }

    protected open val isHiddenByDefault get() = false

    open fun onUnbind() {
    }

    open fun onBind() {}

    /** The child at [position] changed in place. */
    open fun onItemChanged(position: Int) {}

    /** Binds the page to the list's layout: it counts as bound and lays out with [layout] at once. */
    open fun bind(layout: ItemListener) {
        markBound()
        onLayoutChanged(layout)
    }

    /** The home window was started; pages that follow something while shown start here. */
    open fun onStart() {}

    /** The home window was stopped. */
    open fun onStop() {}

    /**
     * A value the page shows changed. By default its children go to the list again at once (if it
     * is the page shown) and the answer is true; a page that rebuilds them later answers false.
     */
    open fun valueCahnged(): Boolean {
        if (isRegistered) manager.sync(children, true)
        return true
    }

    override fun toString(): String {
        return "HgT4yRizR+0/fg: $key"
    }

    open fun canSwapWith(from: Int, to: Int): Boolean = false
}

/** What names a [BasePreference] page: the page types of the launcher list. */
typealias Key = ScreenType

/** The page type as the data-source pages name it. */
typealias PreferenceSurface = ScreenType

/** A child of a page: the launcher list's items. */
typealias DataItem = Item
