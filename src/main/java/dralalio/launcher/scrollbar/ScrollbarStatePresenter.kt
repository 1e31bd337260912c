package dralalio.launcher.scrollbar

/**
 * The home window's side of the section scrollbar: the sections it shows (the scrollbar presenter's
 * pages) and the colours of its handle (the toolbar's).
 */
class ScrollbarStatePresenter(private val scrollbar: SectionScrollbar, private val handle: ScrollbarHandle) {

    fun setPages(pages: List<ScrollbarItem.Entry>) = scrollbar.setSections(pages)

    fun setColors(toolbarColor: Int, textColor: Int) = handle.setColors(toolbarColor, textColor)
}
