/*
 * Base for presenters that map each Item to a nullable SectionedItem and supply an app list;
 * subclasses reach the context and core through protected getters, and both change hooks do
 * nothing by default.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

abstract class CardPresenter(
    private val context: LauncherContext,
    private val core: HomeScreen
) {

    abstract fun createItem(app: Item): SectionedItem?

    abstract fun getApps(): List<Item>

    open fun onAppsChanged(list: List<Item>) {}

    /** One of the stored app lists changed. */
    open fun onStateChanged(columnIndex: Int) {}

    protected fun getContext() = context

    protected fun getCore() = core
}
