/*
 * Search result row that offers to look up the current query in an app market. bind fills a
 * SearchViewHolder with a fixed message and the market icon, and hides the hint line. A click
 * builds a market search URI from the search screen's query as it is at click time and hands it to
 * IntentLauncher.
 */
package dralalio.launcher.search

import android.net.Uri
import android.view.View
import app.purchase.BaseItem
import common.MarketIcon
import common.SearchViewHolder
import app.purchase.ListItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.IntentLauncher

class MarketSearchItem(
    launcher: LauncherContext,
    private val searchScreen: SearchScreen
) : BaseItem(
    launcher = launcher,
    viewType = 22,
    itemId = 34359738372L
) {
    private val message = launcher.context.resources.getString(R.string.all_apps_search_market_message)
    private val icon = MarketIcon(launcher.context)
    override fun bind(holder: ListItem) {
        // Binding any other holder type throws IllegalArgumentException, with the holder in the
        // message.
        require(holder is SearchViewHolder) { "Failed requirement for $holder" }
        holder.messageView.setText(message)
        holder.messageView.setVisibility(View.VISIBLE)
        holder.hintView.setVisibility(View.GONE)
        holder.iconView.setImageDrawable(icon)
    }
    override fun onClick(holder: ListItem, v: View) = openMarket(v)
    fun openMarket(v: View) {
        // Uri.encode escapes the query; for example, a query of "a b" becomes q=a%20b.
        IntentLauncher.openUrl(context, "market://search?q=" + Uri.encode(searchScreen.query), v)
    }
}
