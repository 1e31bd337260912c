/*
 * Defines the Room database. The annotation lists the twelve stored entity classes and the schema
 * version, and Room generates the subclass that implements each abstract DAO getter. Two getters
 * are written by hand: customIconDao() returns a lazily built CustomIconDaoImpl tied to this
 * database, and dao() forwards to historyDao().
 */
package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.ExtraDao
import app.purchase.HistoryDao
import app.purchase.IconPack
import app.purchase.ItemKey
import app.purchase.ItemOption
import app.purchase.LauncherDatabase
import app.purchase.Line
import app.purchase.MotionEvent
import app.purchase.PurchaseDao
import app.purchase.PurchaseRecord
import app.purchase.Span
import app.purchase.SpanEditor
import dralalio.launcher.icon.CustomIcon
import dralalio.launcher.icon.CustomIconDao
import dralalio.launcher.icon.CustomIconDaoImpl
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.stream.Post
import dralalio.launcher.stream.VoteOption
import dralalio.launcher.widget.WidgetData
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.stream.StreamDao
import dralalio.launcher.widget.WidgetDao

/**
 * Room checks the stored schema against these entities on open, so a change to any entity's
 * columns needs the version raised past 47. With exportSchema = false, no schema file is written.
 */
@androidx.room.Database(
    entities = [IconPack::class, Span::class, WidgetData::class, ShortcutInfo3::class, MotionEvent::class,
        Post::class, VoteOption::class, PurchaseRecord::class, CustomIcon::class, Line::class, ItemKey::class,
        ItemOption::class],
    version = 47,
    exportSchema = false
)
abstract class Database : RoomDatabase() {
    /**
     * Built on the first customIconDao() call and reused afterwards, so all callers of one
     * Database object share one instance.
     */
    private val customIconDao by lazy { CustomIconDaoImpl(this) }

    abstract fun appDao(): LauncherDatabase
    abstract fun widgetDao(): WidgetDao
    abstract fun settingsDao(): SpanEditor
    abstract fun streamDao(): StreamDao
    // CustomIconDaoImpl is the implementation written for Room; Room does not generate one.
    fun customIconDao(): CustomIconDao = customIconDao
    abstract fun historyDao(): HistoryDao
    /** The event logger names the usage history dao(). */
    fun dao(): HistoryDao = historyDao()
    abstract fun profileDao(): PurchaseDao
    abstract fun shortcutDao(): ShortcutDao
    abstract fun extraDao(): ExtraDao
}
