package app.purchase

import dralalio.launcher.core.LauncherContext

abstract class CardPresenter(
    private val context: LauncherContext,
    private val core: Anchor
) {

    abstract fun getLoader(loader: Item): SectionedItem

    abstract fun getItems(): List<Item>

    /**
     * Subclasses may override; the default ignores the loaded list.
     */
    open fun onItemsLoaded(loaded: List<Item>) {}

    protected fun getContext() = context

    protected fun getCore() = core
}
