/*
 * Extends SelectionDialog with a Builder whose rows carry a typeface and an optional long-press
 * action, shown by FontOptionAdapter. The constructor's configure callback casts the builder it
 * gets to this Builder, which holds as long as that builder comes from newBuilder. Selection is
 * single and is reported through onSelectionComplete, and dismiss closes the dialog through the
 * launcher's dialog manager.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogSheetAdapter
import dralalio.launcher.dialog.SelectionDialog

/**
 * The font picker: a selection dialog whose rows are drawn in the typeface they offer, and whose
 * imported fonts can be removed with a long press.
 */
class FontSelectionDialog(
    launcher: LauncherContext,
    configure: (Builder) -> Unit
) : SelectionDialog<FontOption>(launcher, { configure(it as Builder) }) {
    private val dialogManager = launcher.dialogManager

    override fun newBuilder(): SelectionDialog<FontOption>.Builder = Builder()

    override fun createAdapter(
        items: List<DialogSheetAdapter.SheetItem>,
        dismissListener: () -> Unit,
        selectListener: () -> Unit
    ): DialogSheetAdapter<FontOption> = FontOptionAdapter(items, dismissListener, selectListener)

    inner class Builder : SelectionDialog<FontOption>.Builder() {
        /**
         * A radio row drawn in [typeface]; [handler] runs on a long press of the row.
         */
        fun addRadioButton(
            o: FontOption,
            @StringRes titleRes: Int = 0,
            titleText: CharSequence = context.getText(titleRes),
            subtitle: CharSequence? = null,
            typeface: Typeface?,
            handler: (() -> Unit)? = null
        ) {
            // A non-null handler becomes a long-press callback that runs it and returns true, so
            // the press counts as handled; with no handler the row has no long-press action.
            val predicate: ((View) -> Boolean)? = handler?.let { h -> { _: View -> h(); true } }
            // Each row takes the current item count as its position. titleText defaults to the
            // text of titleRes, so a caller must give one of the two.
            items.add(
                FontOptionAdapter.FontOptionItem(
                    titleText, subtitle, items.size, o, false,
                    R.layout.dialog_sheet_tile_radio_button_custom_font, true, typeface, predicate
                )
            )
        }

        fun setSelectedItem(o: FontOption) = selectItem(o)

        /**
         * Hands the one chosen option to [listener]; with [closeOnSelect] a tap on a row closes
         * the sheet.
         */
        fun onSelectionComplete(closeOnSelect: Boolean, listener: (FontOption) -> Unit) =
            onSingleSelectionComplete(closeOnCheck = closeOnSelect, listener = listener)

        fun dismiss() {
            dialogManager.dismissDialog(this@FontSelectionDialog, true)
        }
    }
}
