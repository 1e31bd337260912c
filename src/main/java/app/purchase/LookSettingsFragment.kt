/*
 * Renders a live preview of one home-screen app row inside a settings screen and keeps it current
 * as preference keys change. On construction it registers an observer on the model's changed keys.
 * It then creates a database entry for a fixed preview app on the IO dispatcher, looks up its
 * shortcut, and draws the preview. selectedItem and iconPack are shared by init and the later
 * handlers, and until they are filled the handlers return without effect. animateOut removes the
 * observer that init added.
 */
package app.purchase

import android.view.ContextThemeWrapper
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.icon.IconManager
import dralalio.launcher.settings.SettingsViewModelOwner
import com.rishabhharit.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LookSettingsFragment(
    owner: SettingsViewModelOwner,
    parent: SettingsScreen.ChildEvent
) : SettingsScreen(
    owner,
    parent,
    R.layout.settings_screen_look
) {

    /**
     * The cast throws ClassCastException if the parent node is any other model type.
     */
    private val model = parent.node as LookSettingsScreenModel
    private var selectedItem: AppItem? = null
    private var iconPack: IconPack? = null

    private val previewBackground = root.findViewById<RoundedImageView>(R.id.hsi_preview_background)
    private val previewContainer = root.findViewById<FrameLayout>(R.id.hsi_preview_container)
    private val previewView = previewContainer.findViewById<ViewGroup>(R.id.hsi_preview)

    /**
     * The icon-pack key reloads the icon before redrawing, the font key rebuilds the whole screen
     * through the navigator, and every other key only redraws.
     */
    private val preferenceListener = Observer<String> { key ->
        when (key) {
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> updatePreviewIcon()
            "dralalio.launcher.key.FONT_TYPE" -> owner.navigator.recreate(parent)
            else -> showPreview()
        }
    }

    init {
        // observeForever ties the observer to no lifecycle, so only the removal in animateOut
        // stops these callbacks.
        model.changedKeys.observeForever(preferenceListener)
        owner.dialogManager.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // bg thread
                iconPack = core.database.appDao().createEntry(
                    PreviewApp.componentName.packageName,
                    PreviewApp.componentName.className,
                    core.userCache.mySerial
                )
                // Stays null when createEntry returns null or no id is present, which keeps both
                // preview methods inert.
                selectedItem = iconPack?.id?.let { core.lifecycleHelper.getShortcut(it) }
            }
            // Runs after the IO block completes and back on the scope's dispatcher, so views are
            // touched only once both fields are set.
            showPreview()
        }
    }

    private fun showPreview() {

        val item = selectedItem ?: return
        // Theme attributes below resolve against the overlay from dbUpdater rather than the host's
        // own theme.
        val ctx = ContextThemeWrapper(host.dialogManager, core.dbUpdater.themeOverlay)

        val background = host.dialogManager.getDrawable(
            ctx.getThemeResourceId(R.attr.previewBackgroundDrawable)
        )
        previewBackground.setImageDrawable(background)

        val holder = PreviewHolder(core, PreviewClickListener(), previewView)


        // Animates the layout changes that the bind below causes.
        TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)

        SectionedItem(core, 0, HsiType.NONE, 0, item).apply {
            setHideLabels(core.prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false))
            bind(holder)
        }

        val textView = holder.titleView
        textView.setTextColor(ctx.getThemeData(R.attr.onWallpaperColor))

        textView.setShadowLayer(
            ctx.getThemeDimension(android.R.attr.shadowRadius),
            ctx.getThemeDimension(android.R.attr.shadowDx),
            ctx.getThemeDimension(android.R.attr.shadowDy),
            ctx.getThemeData(R.attr.shadowColorOnWallpaper)
        )
    }

    private fun updatePreviewIcon() {
        val item = selectedItem ?: return

        val pack = iconPack ?: return
        host.dialogManager.lifecycleScope.launch {
            // If no activity is found, the icon becomes null, and the preview is still redrawn.
            item.icon = withContext(Dispatchers.IO) {
                val launcherActivityInfo = core.eventBus.findActivity(ActivityRequest(item.componentName(), item.user)) ?: return@withContext null
                // value not used here
                core.userCache.mySerial
                val iconShape = core.iconManager.getIconPackLoaded()
                val iconData = core.iconManager.loadAppIcon(launcherActivityInfo, pack, iconShape, null, false)
                IconManager.decodeBitmap(iconData?.bytes)
            }
            showPreview()
        }
    }

    override fun animateOut() {
        // Must run before the screen leaves, or the forever observer keeps redrawing detached
        // views.
        model.changedKeys.removeObserver(preferenceListener)
        super.animateOut()
    }

    class PreviewClickListener : ItemActionListener {
        // The preview only shows how a home row looks: a tap on it opens nothing (no click
        // handler is set on the row), and it is never selected, toggled or removed.
        override fun bindClick(item: ListItem, view: View) {}
        override fun onItemSelected(item: ListItem) {}
        override fun onItemToggled(item: ListItem, isChecked: Boolean) {}
        override fun onItemRemoved(item: ListItem) {}
    }
}
