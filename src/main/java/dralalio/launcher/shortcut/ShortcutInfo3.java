/*
 * Room entity for the Shortcut table: the public fields map one to one to columns, non-null text
 * columns default to empty strings, and icons are kept as byte blobs.
 */
package dralalio.launcher.shortcut;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A stored shortcut (table Shortcut): an app shortcut of a package, pinned or shown as an item.
 */
@Entity(tableName = "Shortcut")
public class ShortcutInfo3 {
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "id")
  public int id;

  @NonNull
  @ColumnInfo(name = "package_name")
  public String packageName = "";

  @Nullable
  @ColumnInfo(name = "class_name")
  public String className;

  @ColumnInfo(name = "user")
  public long user;

  /**
   * Matched against the system shortcut's id when stored rows are synced.
   */
  @NonNull
  @ColumnInfo(name = "shortcut_id")
  public String shortcutId = "";

  @NonNull
  @ColumnInfo(name = "launch_intents")
  public String launchIntents = "";

  @NonNull
  @ColumnInfo(name = "categories")
  public String categories = "";

  @NonNull
  @ColumnInfo(name = "label")
  public String label = "";

  @Nullable
  @ColumnInfo(name = "original_label")
  public String originalLabel;

  @NonNull
  @ColumnInfo(name = "normalized_label")
  public String normalizedLabel = "";

  /**
   * UpdateShortcutsTask reads the 2 bit of this value as pinned.
   */
  @ColumnInfo(name = "flags")
  public int flags;

  @Nullable
  @ColumnInfo(name = "icon", typeAffinity = ColumnInfo.BLOB)
  public byte[] icon;

  @ColumnInfo(name = "icon_color")
  public int iconColor;

  @Nullable
  @ColumnInfo(name = "original_icon", typeAffinity = ColumnInfo.BLOB)
  public byte[] originalIcon;

  @ColumnInfo(name = "original_icon_color")
  public int originalIconColor;

  /**
   * DialogHandle reads this column as lastUpdated.
   */
  @ColumnInfo(name = "time_stamp")
  public long timeStamp;

  /**
   * UpdateShortcutsTask only syncs rows whose type is 0 against the system's shortcuts.
   */
  @ColumnInfo(name = "type")
  public int type;

  @ColumnInfo(name = "fallback_app_id")
  public int fallbackAppId;

  @ColumnInfo(name = "app_id")
  public int appId;

  @ColumnInfo(name = "usage")
  public int usage;

  @Nullable
  @ColumnInfo(name = "icon_res")
  public String iconRes;

  @Nullable
  @ColumnInfo(name = "long_label")
  public String longLabel;

  @ColumnInfo(name = "rank")
  public int rank;
}
