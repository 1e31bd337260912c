package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import androidx.annotation.StringRes

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.ui.ButtonDefaultBackground

/**
 * Basic dialog with a title and a list of items which are either clicked, can be toggled
 * (switch/checkbox), or picked (radio button).
 */
open class SelectionDialog<ItemId : Any>(
    f: LauncherContext, configure: (SelectionDialog<ItemId>.Builder) -> Unit
) : DialogModel() {

    enum class ItemType {
        SWITCH,
        RADIO_BUTTON,
        CHECKBOX,
    }

    override fun createPresenter(vp: DialogHost): DialogPresenter<out DialogModel> {
        return ItemPickerSection(vp, this)
    }

    val context: Context = f.context
    val title: CharSequence
    val icon: Drawable?
    val items: List<DialogSheetAdapter.SheetItem>
    val searchable: Boolean
    val dismissable: Boolean
    val onSelectionComplete: ((Collection<ItemId>) -> Unit)?
    val closeOnCheck: Boolean
    val proBadge: Boolean

    init {
        // The builder is created and configured before any property below is assigned, so
        // configure sees this dialog's context but not its other properties.
        val builder = newBuilder()
        configure(builder)
        // Title is the only required field; if configure never sets it, construction fails with
        // IllegalStateException.
        title = checkNotNull(builder.title) { "Title cannot be null" }
        icon = builder.icon
        searchable = builder.searchable
        items = builder.items
        onSelectionComplete = builder.onSelectionCompleteListener
        dismissable = builder.dismissable
        closeOnCheck = builder.closeOnCheck
        proBadge = builder.proBadge
    }

    open inner class Builder {
        var searchable = true
            private set
        var onSelectionCompleteListener: ((Collection<ItemId>) -> Unit)? = null
            private set
        var dismissable = true
            private set
        var proBadge = false
            private set

        var title: CharSequence? = null
        var icon: Drawable? = null
            private set
        var closeOnCheck = false
            private set
        val items: MutableList<DialogSheetAdapter.SheetItem> = ArrayList()

        protected val itemList: List<DialogSheetAdapter.SheetItem>
            get() = items

        fun setTitleRes(@StringRes res: Int) {
            title = context.getText(res)
        }

        fun showProBadge(proBadge: Boolean = true) {
            this.proBadge = proBadge
        }

        /**
         * Sets the listener that receives the IDs of the selected items.
         */
        fun onSelectionComplete(
            dismissable: Boolean = true,
            closeOnCheck: Boolean = false,
            listener: ((Collection<ItemId>) -> Unit)?
        ) {
            // The last call to onSelectionComplete or onSingleSelectionComplete wins for the
            // listener, dismissable and closeOnCheck.
            this.onSelectionCompleteListener = listener
            this.dismissable = dismissable
            this.closeOnCheck = closeOnCheck
        }

        /**
         * Like [onSelectionComplete], but the selection must contain exactly one item,
         * which is passed to [listener].
         */
        fun onSingleSelectionComplete(
            dismissable: Boolean = true,
            closeOnCheck: Boolean = false,
            listener: ((ItemId) -> Unit)?
        ) {
            // Wraps the single-item listener so every selection reaches it as a collection; a
            // selection of any size other than one throws IllegalArgumentException before the
            // listener runs.
            this.onSelectionCompleteListener = { selected ->
                require(selected.size == 1)
                listener?.invoke(selected.first())
            }
            this.dismissable = dismissable
            this.closeOnCheck = closeOnCheck
        }

        fun positiveButton(
            @StringRes textRes: Int,
            @StringRes descRes: Int = 0,
            onClick: ((View?) -> Unit)? = null
        ) {
            // A descRes of 0 means no description, so getText is never called with 0.
            addButton(
                context.getText(textRes),
                if (descRes != 0) context.getText(descRes) else null,
                onClick
            )
        }

        fun addMessageRes(@StringRes res: Int) {
            addMessage(context.getText(res))
        }

        fun addMessage(text: CharSequence) {
            // Each item's position is its index at the time it is added, taken from items.size
            // before the add; for example, the third item added gets 2.
            items.add(
                DialogSheetAdapter.TextItem(
                    text, items.size, R.layout.dialog_sheet_message
                )
            )
        }
        
        fun addSubheader(text: CharSequence) {
            items.add(
                DialogSheetAdapter.TextItem(
                    text, items.size, R.layout.dialog_sheet_tile_subheader
                )
            )
        }

        /**
         * Convenience function for calling [selectItem] on multiple items at once.
         */
        fun addItems(list: List<ItemId>) {
            for (o in list) {
                selectItem(o)
            }
        }

        /**
         * Marks every unchecked item with this id as checked.
         */
        fun selectItem(o: ItemId) {
            // Replaces each matching item in place rather than mutating it, so every CheckItem
            // with an equal value is flipped, and already checked items are left alone; ids with
            // no matching item are ignored.
            for (i in items.indices) {
                val fo: Any = items[i]
                if (fo is DialogSheetAdapter.CheckItem<*> && fo.value == o && !fo.checked) {
                    // Items must already be added for this to have any effect, so call selectItem
                    // or addItems after the add methods.
                    items[i] = fo.toggled()
                }
            }
        }

        fun addButton(text: CharSequence, desc: CharSequence?, onClick: ((View?) -> Unit)?) {
            val resolved = ButtonDefaultBackground.formatSubtitle(text, desc)
            items.add(
                DialogSheetAdapter.ButtonItem(
                    resolved, items.size, onClick = onClick
                )
            )
        }

        fun addItem(
            type: ItemType, o: ItemId,
            @StringRes titleRes: Int, title: CharSequence,
            @StringRes descRes: Int, desc: CharSequence?, checked: Boolean
        ) {
            val layoutId = when (type) {
                ItemType.CHECKBOX -> R.layout.dialog_sheet_tile_checkbox
                ItemType.RADIO_BUTTON -> R.layout.dialog_sheet_tile_radio_button
                ItemType.SWITCH -> R.layout.dialog_sheet_tile_switch
            }
            // Only radio-button items are flagged, which lets them be told apart from checkboxes
            // and switches that share the CheckItem type.
            val radio = type == ItemType.RADIO_BUTTON
            items.add(
                DialogSheetAdapter.CheckItem(
                    title, desc,
                    items.size, o, checked, layoutId, radio
                )
            )
        }

        /**
         * Adds a toggle item to this selection dialog.
         * Use [onSelectionComplete] to receive a list of ids for checked items.
         */
        fun addSwitch(
            o: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes summaryRes: Int = 0,
            desc: CharSequence? = if (summaryRes == 0) null else context.getText(summaryRes),
            checked: Boolean = false
        ) {
            addItem(ItemType.SWITCH, o, titleRes, title, summaryRes, desc, checked)
        }

        /**
         * Adds a checkbox item to this selection dialog.
         * Use [onSelectionComplete] to receive a list of ids for checked items.
         */
        fun addCheckbox(
            o: ItemId,
            @StringRes titleRes: Int = 0,
            title: CharSequence = context.getText(titleRes),
            @StringRes descRes: Int = 0,
            desc: CharSequence? = if (descRes == 0) null else context.getText(descRes),
            checked: Boolean = false
        ) {
            addItem(ItemType.CHECKBOX, o, titleRes, title, descRes, desc, checked)
        }

        /**
         * Adds a radio-button item to this selection dialog.
         * Use [onSelectionComplete] to receive a list of ids for checked items.
         */
        fun addRadioButton(
            o: ItemId,
            @StringRes titleRes: Int = 0,
            label: CharSequence = context.getText(titleRes),
            @StringRes descRes: Int = 0,
            desc: CharSequence? = if (descRes == 0) null else context.getText(descRes),
            checked: Boolean = false
        ) {
            addItem(ItemType.RADIO_BUTTON, o, titleRes, label, descRes, desc, checked)
        }
    }

    /**
     * Subclasses override this to supply a Builder subclass; it runs during construction, before
     * this class's properties are set.
     */
    open fun newBuilder(): Builder {
        return Builder()
    }

    /** The adapter of the sheet's rows; a dialog with its own kind of rows supplies its own. */
    open fun createAdapter(
        items: List<DialogSheetAdapter.SheetItem>,
        dismissListener: () -> Unit,
        selectListener: () -> Unit
    ): DialogSheetAdapter<ItemId> = DialogSheetAdapter(items, dismissListener, selectListener)
}
