/*
 * Search result row that wraps another item and adds an optional hint line chosen by a
 * SearchHighlight. The hint is resolved once at construction and bound into the holder's hint view
 * after the base binding. It is also compared in isContentSame, so a changed hint counts as
 * changed content.
 */
package dralalio.launcher.search

import android.view.View
import app.purchase.BaseItem
import app.purchase.SectionFactory
import app.purchase.Item
import app.purchase.ReplaceableItem
import common.SearchViewHolder
import app.purchase.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.sesame.SesameShortcutItem

class SearchHintItem(
    launcher: LauncherContext,
    item: Item,
    private val highlight: SearchHighlight
) : ReplaceableItem(
    launcher = launcher,
    viewType = 22,
    item = item,
    stableId = SectionFactory.itemFor(item)
) {
    /**
     * Computed during construction, so resolveHint depends on context and item already being set
     * by the base class.
     */
    private val hintText = resolveHint()

    private fun resolveHint(): CharSequence? {
        val hintResId = when (highlight) {
            SearchHighlight.SE_HI_NONE -> null
            SearchHighlight.SE_HI_OPEN_HOTKEY -> R.string.search_open_hotkey
            SearchHighlight.SE_HI_HIDDEN -> R.string.search_hidden
            SearchHighlight.SE_HI_RECENTLY_INSTALLED -> R.string.search_recently_installed
        }
        val hint = if (hintResId != null) context.getText(hintResId) else null
        // Items that are not shortcuts get only the highlight string, or null.
        if (item !is SesameShortcutItem) return hint
        val label = (item as SesameShortcutItem).resolvedLabel
        // For shortcuts, no highlight shows the resolved label alone, and a highlight with an
        // empty label shows nothing. Otherwise the label and hint fill the two arguments of
        // concatenation_dot, in that order.
        return if (hint == null) label
        else if (label.isNullOrEmpty()) null
        else context.getString(R.string.concatenation_dot, label, hint)
    }

    override fun bind(holder: ListItem) {
        require(holder is SearchViewHolder)
        super.bind(holder)
        val hintView = holder.hintView
        // A null or empty hint hides the view entirely rather than leaving a blank line.
        if (!hintText.isNullOrEmpty()) {
            hintView.setVisibility(View.VISIBLE)
            hintView.setText(hintText)
        } else hintView.setVisibility(View.GONE)
    }
    override fun isContentSame(old: BaseItem) = super.isContentSame(old) && old is SearchHintItem && hintText == old.hintText
}
