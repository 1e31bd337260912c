/*
 * Stores custom icons in the CustomIcon table through Room and tracks the state of each row in the
 * flags bit mask. insert writes or replaces a full row. getCustomIconItems lists rows of item type
 * 0 that have flag value 1 set but not both flag values 1 and 2, and markApplied sets both values
 * so those rows leave that list. getIconData and deleteIcons read or remove rows matched on item
 * id, item type and launcher pack package name, again only where flag value 1 is set. Each write
 * runs in its own transaction, and each acquired statement or query is released in a finally
 * block.
 */
package dralalio.launcher.icon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import app.purchase.Anchor;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CustomIconDaoImpl extends CustomIconDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<CustomIcon> insertionAdapter;

  // This statement is reused across calls: acquire hands out the shared statement, and release
  // must follow so that later calls can get it again.
  private final SharedSQLiteStatement deleteAdapter;

  private final SharedSQLiteStatement updateAdapter;

  public CustomIconDaoImpl(RoomDatabase roomDatabase) {
    this.database = roomDatabase;
    this.insertionAdapter = new EntityInsertionAdapter<CustomIcon>(roomDatabase) {
      @Override
      public String createQuery() {
        // With REPLACE, an insert that conflicts on a unique or primary key deletes the old row
        // and writes this one in its place.
        return "INSERT OR REPLACE INTO `CustomIcon` (`icon`,`icon_color`,`flags`,`icon_icon_pack_package_name`,`icon_resource_name`,`launcher_icon_pack_package_name`,`suggestion_index`,`version`,`item_id`,`item_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CustomIcon value) {
        // Placeholder indexes 1 to 10 follow the column order of the INSERT list, so a new column
        // must go into both at the same position.
        if (value.getIcon() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getIcon());
        }
        stmt.bindLong(2, value.getIconColor());
        stmt.bindLong(3, value.getFlags());
        if (value.getIconPackPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIconPackPackageName());
        }
        if (value.getIconResourceName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIconResourceName());
        }
        if (value.getLauncherIconPackPackageName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLauncherIconPackPackageName());
        }
        stmt.bindLong(7, value.getSuggestionIndex());
        stmt.bindLong(8, value.getVersion());
        // A missing anchor stores both item_id and item_type as NULL, and such rows never match
        // the item_id = ? or item_type = 0 filters in this class's queries.
        final Anchor anchor = value.getAnchor();
        if (anchor != null) {
          stmt.bindLong(9, anchor.getId());
          stmt.bindLong(10, anchor.getType());
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.deleteAdapter = new SharedSQLiteStatement(roomDatabase) {
      @Override
      public String createQuery() {
        // SQLite gives & higher precedence than !=, so the last test reads as (flags & 1) != 0,
        // and only rows with flag value 1 are deleted.
        return "DELETE FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
      }
    };
    this.updateAdapter = new SharedSQLiteStatement(roomDatabase) {
      @Override
      public String createQuery() {
        // OR-ing with 3 sets flag values 1 and 2 and leaves the other bits alone. For example,
        // flags 5 becomes 7, and because 7 & 3 == 3 the row drops out of getCustomIconItems.
        return "UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (?) AND item_type = 0 AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
      }
    };
  }

  @Override
  public List<CustomIcon.PendingIcon> getCustomIconItems() {
    // A row is pending when flag 1 is set and flag 2 is clear. Flags 1 passes because 1 & 3 = 1,
    // while flags 3 fails because 3 & 3 = 3.
    final String _sql = "SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 1 == 1 AND flags & 3 != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "item_id");
      final int _cursorIndexOfIconIconPackPackageName = CursorUtil.getColumnIndex(_cursor, "icon_icon_pack_package_name");
      final int _cursorIndexOfIconResourceName = CursorUtil.getColumnIndex(_cursor, "icon_resource_name");
      final int _cursorIndexOfLauncherIconPackPackageName = CursorUtil.getColumnIndex(_cursor, "launcher_icon_pack_package_name");
      // The list is sized up front to the row count, and it is empty, not null, when nothing
      // matches.
      final List<CustomIcon.PendingIcon> _result = new ArrayList<CustomIcon.PendingIcon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CustomIcon.PendingIcon _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final String _tmpIconIconPackPackageName;
        _tmpIconIconPackPackageName = _cursor.getString(_cursorIndexOfIconIconPackPackageName);
        final String _tmpIconResourceName;
        _tmpIconResourceName = _cursor.getString(_cursorIndexOfIconResourceName);
        final String _tmpLauncherIconPackPackageName;
        _tmpLauncherIconPackPackageName = _cursor.getString(_cursorIndexOfLauncherIconPackPackageName);
        _item = new CustomIcon.PendingIcon(_tmpItemId,_tmpIconIconPackPackageName,_tmpIconResourceName,_tmpLauncherIconPackPackageName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteIcons(final int itemId, final int itemType, final String launcherPackageName) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAdapter.acquire();
    _stmt.bindLong(1, itemId);
    _stmt.bindLong(2, itemType);
    // A null name binds NULL, and because = NULL is never true in SQL, the delete then removes no
    // rows.
    if (launcherPackageName == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, launcherPackageName);
    }
    // The statement is bound before the transaction starts. The finally block ends the
    // transaction, which rolls back unless it was marked successful, and returns the shared
    // statement.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAdapter.release(_stmt);
    }
  }

  @Override
  public CustomIcon.IconData getIconData(final int itemId, final int itemType, final String launcherPackageName) {
    final String _sql = "SELECT icon, icon_color FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemType);
    _argIndex = 3;
    if (launcherPackageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, launcherPackageName);
    }
    this.database.assertNotSuspendingTransaction();
    CustomIcon.IconData _result = null;
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfIconColor = CursorUtil.getColumnIndex(_cursor, "icon_color");
      // Only the first matching row is read, and with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final CustomIcon.IconData _item;
        final byte[] _tmpIcon;
        _tmpIcon = _cursor.getBlob(_cursorIndexOfIcon);
        final int _tmpIconColor;
        _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
        _item = new CustomIcon.IconData(_tmpIcon,_tmpIconColor);
        _result = _item;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final CustomIcon customIcon) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // insert runs the INSERT OR REPLACE, with bind filling in its parameters. An exception skips
      // setTransactionSuccessful, so the transaction rolls back.
      this.insertionAdapter.insert(customIcon);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void markApplied(final int id, final String packageName) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateAdapter.acquire();
    // Only rows of item type 0 change, because the UPDATE fixes item_type = 0 in its text and
    // binds only the id and the package name.
    _stmt.bindLong(1, id);
    if (packageName == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, packageName);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // The shared statement is returned even when the update throws.
      updateAdapter.release(_stmt);
    }
  }
}
