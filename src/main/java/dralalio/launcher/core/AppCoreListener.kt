/*
 * Reads the launcher's starting state from several DAOs in one pass, at construction. Every value
 * is fixed when the object is made and does not follow later database changes.
 */
package dralalio.launcher.core

import dralalio.launcher.shortcut.ShortcutInfo3
import app.purchase.ProductInfo
import app.purchase.Span
import dralalio.launcher.widget.WidgetData
import dralalio.launcher.savesystem.Database

/**
 * What the item model and the feeds start from: the apps, the highest app id and the feed rows as
 * the database holds them when this is made. Reads the database, so it is made off the main thread.
 */
class AppCoreListener(database: Database) {
    val products: Array<ProductInfo> = database.appDao().schemas
    /**
     * findLatestId gives null on an empty table, so maxId starts at 0 there.
     */
    val maxId: Int = database.appDao().findLatestId() ?: 0
    /**
     * Read once here; getSpans returns a list view of this array rather than querying again.
     */
    private val spans: Array<Span> = database.settingsDao().getSpansOfType(0)

    /** The pinned shortcuts, which the model holds as items. */
    val shortcutInfos: List<ShortcutInfo3> = database.shortcutDao().getPinnedShortcuts()

    /** The placed widgets, which the model holds as items. */
    val widgets: List<WidgetData> = database.widgetDao().getAllWidgets()

    /** The rows of the default feeds (type 0), by feed and position. */
    fun getSpans(): List<Span> = spans.asList()
}
