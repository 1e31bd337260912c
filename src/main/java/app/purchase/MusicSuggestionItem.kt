/*
 * Binds a sectioned list entry to an icon view, showing a themed icon built from a single drawable
 * resource. The built icon is cached on the item and reused across binds until the launcher's
 * dark-text setting differs from the value recorded when the cache was last checked.
 */
package app.purchase

import androidx.annotation.DrawableRes
import dralalio.launcher.core.LauncherContext

class MusicSuggestionItem(
    launcherContext: LauncherContext,
    type: HsiType,
    positionInType: Int,
    @DrawableRes
    private val drawableRes: Int,
    item: Item
) : SectionedItem(launcherContext, 25, type, positionInType, item) {
    private var cachedDrawable: ThemedIconDrawable? = null
    private var cachedThemeKey = false

    override fun bind(holder: ListItem) {
        super.bind(holder)
        val view = (holder as IconViewHolder).iconView
        val drawable = run {
            // Clearing the cache makes the next step rebuild and re-theme the icon.
            if (cachedThemeKey != launcher.dbUpdater.isDarkTextEnabled) {
                cachedDrawable = null
                cachedThemeKey = launcher.dbUpdater.isDarkTextEnabled
            }
            val drawable = cachedDrawable ?: run {
                val drawable = ThemedIconDrawable(view.context.getDrawable(
                    drawableRes))
                drawable.applyTheme(view.context)
                cachedDrawable = drawable
                drawable
            }
            drawable
        }
        view.setImageDrawable(drawable)
    }
}
