/*
 * Adapts the dialog sheet for font choices. FontOptionItem extends the checkable sheet item with a
 * typeface and an optional long-press predicate. FontOptionViewHolder draws the header text in
 * that typeface and sends long clicks to the predicate. createViewHolder uses that holder only for
 * the custom-font radio layout and leaves every other view type to the base adapter.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogSheetAdapter

class FontOptionAdapter(
    items: List<DialogSheetAdapter.SheetItem>,
    onSelect: () -> Unit,
    dismissListener: () -> Unit,
) : DialogSheetAdapter<FontOption>(
    items,
    onSelect,
    dismissListener,
) {
    class FontOptionItem<ItemId>(
        text: CharSequence,
        secondaryText: CharSequence?,
        key: Int,
        value: ItemId,
        isChecked: Boolean,
        resId: Int,
        radio: Boolean,
        val typeface: Typeface?,
        val predicate: ((View) -> Boolean)?,
    ) : CheckItem<ItemId>(
        text, secondaryText, key, value, isChecked, resId, radio,
    ) {
        /**
         * Returns a new item with the check state flipped and the typeface and predicate carried
         * over, so the current item stays unchanged.
         */
        override fun toggled(): CheckItem<ItemId> {
            return FontOptionItem(
                text,
                secondaryText,
                key,
                value,
                !checked,
                type,
                radio,
                typeface,
                predicate,
            )
        }
        override fun isContentSame(other: SheetItem): Boolean {
            // Comparing against any other kind of sheet item throws IllegalArgumentException, so
            // font items must only be compared with font items.
            require(other is FontOptionItem<*>)
            return super.isContentSame(other) && checked == other.checked
        }
    }

    inner class FontOptionViewHolder(view: View) : CheckViewHolder<FontOptionItem<FontOption>>(view) {

        init {
            // Without a predicate the click is not handled here.
            bindItemLongClick<FontOptionItem<FontOption>>(this, itemView) { v, item ->
                item.predicate?.invoke(v) ?: false
            }
        }

        override fun bind(item: FontOptionItem<FontOption>) {
            super.bind(item)
            headerText.setTypeface(item.typeface)
        }
    }

    override fun createViewHolder(
        view: View,
        viewType: Int,
    ): SheetViewHolder<out SheetItem> {
        return when (viewType) {
            R.layout.dialog_sheet_tile_radio_button_custom_font -> FontOptionViewHolder(view)
            else -> super.createViewHolder(view, viewType)
        }
    }

}
