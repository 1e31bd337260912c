package dralalio.launcher.widget

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A widget placed in the launcher (table Widget).
 */
@Entity(tableName = "Widget")
class WidgetData(
    @PrimaryKey var id: Int,
    @ColumnInfo(name = "package_name") var packageName: String,
    @ColumnInfo(name = "class_name") var className: String,
    var user: Long,
    @ColumnInfo(name = "time_stamp") var timestamp: Int,
    @ColumnInfo(name = "widget_id") var widgetId: Int,
    var width: Int,
    var height: Int,
    var alignment: Int,
    var label: String,
    @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
    var flags: Int,
)
