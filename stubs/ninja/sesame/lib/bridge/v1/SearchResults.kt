// Stand-in for the Sesame bridge library (see SesameFrontend.kt): the answer to one search.
package ninja.sesame.lib.bridge.v1

class SearchResults(
    @JvmField val iter: Int,
    @JvmField val queryTerm: String,
    @JvmField val shortcutResults: List<SesameShortcut>,
    @JvmField val quickSearchResults: List<SesameShortcut>,
    @JvmField val suggestions: List<SesameShortcut>,
)
