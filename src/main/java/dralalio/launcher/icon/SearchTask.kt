/*
 * Runs one icon search on the Default dispatcher inside the host's coroutine scope and reports a
 * Result that carries the raw query. Both the names and the query pass through formatter, so
 * matching follows its normalisation.
 */
package dralalio.launcher.icon

import app.purchase.LabelFormatter
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One search of the custom icon search: the icons of the pack's first category (all icons) whose
 * name holds [query], found off the main thread and handed to [search]. A query that only extends
 * [previousQuery] searches the [previous] results alone, which are kept as they are.
 */
class SearchTask(
    host: LauncherContext,
    search: CustomIconSearch,
    categories: List<IconCategory>,
    previous: List<CustomIconItem>,
    previousQuery: String?,
    query: String,
    formatter: LabelFormatter
) {
    class Result(val query: String, val items: MutableList<CustomIconItem>)

    init {
        host.launch {
            val items = withContext(Dispatchers.Default) {
                val pattern = formatter.format(query)
                fun matches(name: String) = formatter.format(StringUtils.formatName(name, false)).contains(pattern)
                // Narrowing holds when the formatted query begins with the formatted previous one:
                // after cam, a search for came checks only the previous matches.
                val narrowing = previousQuery != null && pattern.startsWith(formatter.format(previousQuery))
                if (narrowing) {
                    previous.filterTo(ArrayList()) { matches(it.item.name) }
                } else {
                    // A wider search builds a fresh CustomIconItem for each match; with no
                    // category the list is empty.
                    categories.firstOrNull()?.icons.orEmpty().filterNotNull()
                        .filter { matches(it.name) }
                        .mapTo(ArrayList()) { CustomIconItem(host, search, it) }
                }
            }
            search.onSearchResult(Result(query, items))
        }
    }
}
