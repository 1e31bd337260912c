/*
 * Orders widget providers largest minimum area first: the result is b's minWidth*minHeight minus
 * a's.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import java.util.Comparator

internal object WidgetAreaComparator : Comparator<AppWidgetProviderInfo> {
    override fun compare(a: AppWidgetProviderInfo, b: AppWidgetProviderInfo): Int {
        return b.minWidth * b.minHeight - a.minWidth * a.minHeight
    }
}
