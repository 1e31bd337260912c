/*
 * Keeps the LiveData behind a floating action button (label, item, expanded and visible flags) and
 * fills it from a BasePreference in bind. Each value is written only when it differs from the
 * stored one, so observers are not re-notified for equal values. The published item always passes
 * through updateItem, which combines the last bound viewHolder with the enabled flag. Both bind
 * and setEnabled route through updateItem.
 */
package app.purchase

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.util.ViewUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabStateHolder(owner: ThemeController) {

    private val owner: ThemeController = owner

    private val labelData = MutableLiveData<CharSequence?>()
    private val itemData = MutableLiveData<ViewHolderData?>()
    private var selectedItem: ViewHolderData? = null

    fun expandedData(): MutableLiveData<Boolean?> = expandedData

    private val expandedData = MutableLiveData<Boolean?>()
    fun visibleData(): MutableLiveData<Boolean?> = visibleData

    private val visibleData = MutableLiveData<Boolean?>()
    private var enabled = false

    fun setEnabled(value: Boolean) {
        enabled = value
        updateItem()
    }

    fun bind(preference: BasePreference) {
        // This runs before updateItem below, which reads the owner's wallpaper-mode LiveData. A
        // preference with no dependency re-applies the owner's current mode.
        owner.applyWallpaperMode(preference.dependency ?: owner.getWallpaperMode())

        val label = preference.summary
        if (labelData.getValue() != label) {
            labelData.setValue(label)
        }

        selectedItem = preference.viewHolder
        updateItem()

        val expanded = preference.isEnabled
        if (expandedData.getValue() != expanded) {
            expandedData.setValue(expanded)
        }

        val visible = preference.isSelectable
        if (visibleData.getValue() != visible) {
            visibleData.setValue(visible)
        }
    }

    fun hasItem(): Boolean {
        return itemData.getValue() != null
    }

    // While the flag is set no item is published
    private fun updateItem() {
        val item = if (!enabled) selectedItem else null
        if (itemData.getValue() != item) {
            // The icon pack is set only when the item changed and both a mode and an item exist.
            // An unchanged item keeps whatever icon pack it already had.
            val mode: DependencyRule? = owner.getWallpaperModeLiveData().getValue()
            if (mode != null && item != null) {
                item.iconPack(mode.iconPack())
            }
            itemData.setValue(item)
        }
    }

    fun itemData(): MutableLiveData<ViewHolderData?> = itemData

    fun labelData(): MutableLiveData<CharSequence?> = labelData

    fun applyColors(fab: FloatingActionButton, color: Int, forceFilled: Int) {
        val viewHolder = itemData.getValue()
        // With no published item the icon is left alone. The fab tint uses forceFilled, not color.
        viewHolder?.iconPack(color)
        ViewUtils.tintFab(forceFilled, fab)
    }

}
