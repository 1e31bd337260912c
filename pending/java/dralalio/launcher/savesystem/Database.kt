package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.ExtraDao
import app.purchase.HistoryDao
import app.purchase.PurchaseDao
import app.purchase.SpanEditor
import dralalio.launcher.icon.CustomIconDao
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.stream.StreamDao
import dralalio.launcher.widget.WidgetDao

/**
 * Room generates the implementation; each abstract accessor returns the DAO for one stored area.
 */
abstract class Database : RoomDatabase() {
    abstract fun widgetDao(): WidgetDao
    /**
     * The accessor is named settingsDao but returns a SpanEditor.
     */
    abstract fun settingsDao(): SpanEditor
    abstract fun streamDao(): StreamDao
    abstract fun customIconDao(): CustomIconDao
    abstract fun historyDao(): HistoryDao
    /**
     * The accessor is named profileDao but returns a PurchaseDao.
     */
    abstract fun profileDao(): PurchaseDao
    abstract fun shortcutDao(): ShortcutDao
    abstract fun extraDao(): ExtraDao
}
