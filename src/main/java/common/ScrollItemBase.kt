/*
 * Adapts BaseItem's hooks to the names the widget picker rows use. getScrollItem, bind and onClick
 * each forward to an abstract or open member. The constructor takes a new id from Ids.nextId for
 * every instance.
 */
package common

import android.view.View
import app.purchase.BaseItem
import app.purchase.Ids
import app.purchase.ListItem
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

/**
 * A row of the launcher list (the widget picker's rows) under the names those rows use: it binds in
 * [onBindViewHolderInternal], a tap goes to [onWidgetClick], and [scrollbarAdapter] is its section
 * scrollbar's entry. Each row gets a fresh id.
 */
abstract class ScrollItemBase(protected val launcherContext: LauncherContext, viewType: Int) :
    BaseItem(launcherContext, viewType, Ids.nextId()) {

    abstract val scrollbarAdapter: ScrollItem

    override fun getScrollItem(): ScrollItem = scrollbarAdapter

    abstract fun onBindViewHolderInternal(holder: ListItem)

    override fun bind(holder: ListItem) = onBindViewHolderInternal(holder)

    /**
     * The default does nothing, so rows that ignore taps need not override it.
     */
    open fun onWidgetClick(holder: ListItem, view: View) {}

    override fun onClick(holder: ListItem, v: View) = onWidgetClick(holder, v)
}
