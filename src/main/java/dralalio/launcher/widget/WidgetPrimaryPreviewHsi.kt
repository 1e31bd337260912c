/*
 * Presents one application's widget providers as a single scroll-list entry, sorted by area so the
 * largest provider sets the preview's size and image. Binding sizes the preview view, then loads
 * the subtitle, preview and app icon on the IO dispatcher. The result is bound only if the job is
 * still active. A click opens a dialog for a lone provider or a list of all of them.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.CharacterItem
import dralalio.launcher.scrollbar.ScrollItem
import dralalio.launcher.util.ViewUtils
import app.purchase.ListItem
import common.ScrollItemBase
import app.purchase.LauncherUtils
import common.makeKey
import common.showItems
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetPrimaryPreviewHsi(
    launcherContext: LauncherContext,
    private val widgetItem: IconOverride,
    private val applicationInfo: ApplicationInfo,
    list: List<AppWidgetProviderInfo>
) : ScrollItemBase(launcherContext, 17) {
    /**
     * The label is loaded once at construction and reused both for the scrollbar key and as the
     * preview title.
     */
    private val label = applicationInfo.loadLabel(widgetItem.getPackageManager())
    val key = widgetItem.getIconPack().makeKey(label)
    private val scrollItem = CharacterItem(key)

    // Largest widgets first
    private val appWidgets = list.sortedWith(WidgetAreaComparator)
    /**
     * first() throws on an empty list, so at least one provider must be passed in.
     */
    private val providerInfo = appWidgets.first()

    override fun onBindViewHolderInternal(holder: ListItem) {
        require(holder is WidgetPreviewHolder)

        // Scale the preview height to the widget's aspect ratio
        val metrics = launcherContext.itemListener
        val pH = providerInfo.minHeight * metrics.density
        val pW = providerInfo.minWidth * metrics.density
        val radio = pH / max(pW, 1F)
        // Example: minHeight 200, minWidth 100 and density 2 give pH 400, pW 200, radio 2 and
        // height 0.25*400*2 = 200 before clamping. max(pW, 1F) avoids division by zero, and
        // max(1F, radio) keeps wide widgets at a quarter of pH or more.
        val height = (0.25 * pH * max(1F, radio)).toInt()
            .coerceIn(widgetItem.getIconHeight(), widgetItem.getIconWidth())
        ViewUtils.setViewHeight(holder.previewView, height)

        // The coroutine holds only a weak reference, so a discarded holder is not kept alive until
        // loading ends.
        val weakHolder = WeakReference(holder)
        holder.showLoading()
        holder.setLoadJob(launcherContext.launch {
            val previewData = withContext(Dispatchers.IO) {
                val subtitle = context.resources.getQuantityString(
                    R.plurals.widgets_amount,
                    appWidgets.size,
                    appWidgets.size
                )

                var preview: Drawable? = null
                // If loading throws, the exception is logged and the holder is bound with a null
                // preview.
                try {
                    preview =
                        providerInfo.loadPreviewImage(context, 0) ?: providerInfo.loadIcon(
                            context,
                            0
                        )
                } catch (e: Exception) {
                    LauncherUtils.logException(e)
                }

                PreviewData(
                    label,
                    subtitle,
                    preview,
                    applicationInfo.loadIcon(widgetItem.getPackageManager())
                )
            }

            // A cancelled job skips binding, so stale data never reaches the holder.
            if (isActive) {
                weakHolder.get()?.bindPreview(previewData.title, previewData.subtitle, previewData.preview, previewData.appIcon)
            }
        })
    }

    override val scrollbarAdapter: ScrollItem
        get() = scrollItem

    override fun onWidgetClick(holder: ListItem, view: View) {
        // A single provider goes straight to its dialog; several are listed for the user to
        // choose.
        if (appWidgets.size == 1) {
            WidgetBinder.showDialog(launcherContext, providerInfo)
        } else {
            launcherContext.screenManager.showItems(
                CustomIconCallbacks(launcherContext, appWidgets)
            )
        }
    }

    private class PreviewData(
        val title: CharSequence,
        val subtitle: CharSequence,
        val preview: Drawable?,
        val appIcon: Drawable
    )

    companion object
}
