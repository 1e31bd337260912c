/*
 * Builds the app's Room database and supplies hand-written SQL that moves a stored schema from
 * version 40 up to 48, plus one step back from 48 to 47. buildDatabase registers a chain of
 * MigrationStep objects. When the database is opened at a newer version, Room picks the steps that
 * link the stored version to the target and calls each one's migrate, which runs the lambda it was
 * given. Each step assumes the schema left by the step before it, so the steps depend on running
 * in version order.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseProvider {
    /**
     * Returns the database stored under the name "DataBase". Building does not open the file, so
     * the migrations run when Room first opens it. No destructive fallback is configured, so a
     * stored version with no connecting chain of steps makes Room fail on open.
     */
    fun buildDatabase(context: Context): Database {
        return Room.databaseBuilder(context, Database::class.java, "DataBase").addMigrations(
                MigrationStep(40, 41) {
                    // Without IF EXISTS, this statement throws unless a version-40 database has
                    // this index.
                    it.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
                }, MigrationStep(41, 42) {
            // A NOT NULL column added by ALTER TABLE needs a default, so every existing app row
            // gets rank 0.
            it.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
        }, MigrationStep(42, 43) {
            // The current profile's serial number becomes the column default, so every row that
            // existed before this step belongs to the user running the migration.
            val serialNumber = (context
                    .getSystemService(Context.USER_SERVICE) as UserManager)
                    .getSerialNumberForUser(Process.myUserHandle())
            it.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
            it.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
            it.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
            it.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
            // The old index is replaced by a unique index over (package_name, class_name, user),
            // so one component may appear once for each profile.
            it.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
            it.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
        }, MigrationStep(43, 44) {
            // New tables are created and filled first, and the old tables are dropped only
            // afterwards, because the INSERT ... SELECT statements below read from them.
            it.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
            it.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))")
            it.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))")
            it.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
            it.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")
            // Columns pair up by position between the INSERT list and the SELECT list, not by
            // name. Here feed_type becomes id, feed_index becomes item_index, the old id and type
            // become item_id and item_type, and type is fixed at 0.
            it.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
            // Renamed columns map as follows: icon_color_vibrant to icon_color, usage_rank to
            // usage, app_type to categories, modified_icon to icon, and corrected_label to
            // normalized_label. store_cat starts at 0 for every row.
            it.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
            // Each old row becomes an entry keyed by its date, with item_type 0 and flags 1.
            it.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
            // Runs after the copy, so it renumbers Feed rows with id 24 to 7 in the new table.
            it.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")
            it.execSQL("DROP TABLE AppEntity")
            it.execSQL("DROP TABLE FeedEntity")
            it.execSQL("DROP TABLE WidgetEntity")
            it.execSQL("DROP TABLE NSCEntity")
            it.execSQL("DROP TABLE ShortcutEntity")
            it.execSQL("DROP TABLE OcEntity")
            // Created after App is filled, so any duplicate (package_name, class_name, user)
            // triple copied in would make this statement fail.
            it.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
        }, MigrationStep(44, 45) {
            it.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
            // ON DELETE CASCADE removes a post's vote options along with it, and ON UPDATE CASCADE
            // carries a changed post id into them.
            it.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
            // Indexes the foreign-key column, so lookups and cascades by post do not scan the
            // whole table.
            it.execSQL("CREATE INDEX index_VoteOption_post ON VoteOption ('post')")
            it.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL,'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))")
            // Shortcut is rebuilt rather than altered, because id becomes AUTOINCREMENT and
            // columns are removed, which ADD COLUMN cannot express. The sequence is: create
            // ShortcutNew, copy rows, drop the old table, then rename.
            it.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)")
            // The spacing keeps each literal under its target column. original_label and
            // original_icon start as NULL and original_icon_color as 0. custom_icon,
            // custom_icon_color, disabled_message and disabled_reason have no target column and
            // are not carried over.
            it.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut")
            it.execSQL("DROP TABLE Shortcut")
            it.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
        }, MigrationStep(45, 46) {
            // Order matters. Mapping 1 to 0 first frees the value 1, so the next statement only
            // moves former 2s. If the order were reversed, a row at 2 would become 1 and then 0,
            // merging both groups. Example: rows with alignment 1 and 2 end as 0 and 1.
            it.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
            it.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
        }, MigrationStep(46, 47) {
            // The composite primary key lets one item hold several icons per launcher icon pack,
            // one for each suggestion_index.
            it.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """
            )
            it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
            it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")
            // feed_type is a generated AUTOINCREMENT key, and the unique index below forces every
            // profile's uuid to be distinct.
            it.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """
            )
            it.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
        }, MigrationStep(47, 48) {
            // Keyed by (key, post_time), so the same notification key posted at different times is
            // stored as separate rows.
            it.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS Notification (
                            'key' TEXT NOT NULL,
                            'package' TEXT NOT NULL,
                            'user' INTEGER NOT NULL,
                            'post_time' INTEGER NOT NULL,
                            'reference_time' INTEGER NOT NULL,
                            'removed_time' INTEGER NOT NULL,
                            'time_zone_offset' INTEGER NOT NULL,
                            'channel_id' TEXT,
                            'parent_channel_id' TEXT,
                            'channel_name' TEXT,
                            'importance' INTEGER NOT NULL,
                            'sentiment' INTEGER,
                            'removed_reason' INTEGER NOT NULL,
                            'category' TEXT,
                            'shortcut_id' TEXT,
                            'flags' INTEGER NOT NULL,
                            PRIMARY KEY ('key', 'post_time')
                        )
                        """
            )
        },
                MigrationStep(48, 47) {
                    // Downgrade step: opening a version-48 database at version 47 drops
                    // Notification and its rows and leaves every other table as it was.
                    it.execSQL("DROP TABLE Notification")
                }).build()
    }

    /**
     * Adapts a lambda to Room's Migration so each step can be written inline. The version pair
     * tells Room which stored version the step starts from and which version it produces.
     */
    class MigrationStep(
            startVersion: Int,
            endVersion: Int,
            private val callback: (SupportSQLiteDatabase) -> Unit
    ) : Migration(startVersion, endVersion) {
        /**
         * Hands Room's open database to the lambda. Any SQL exception thrown there propagates out
         * of migrate to Room's open call.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            callback(database)
        }
    }
}
