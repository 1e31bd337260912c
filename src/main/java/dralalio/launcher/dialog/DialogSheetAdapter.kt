/*
 * Shows a dialog's sheet of rows on top of ItemAdapter: text headers and messages, buttons, and
 * checkbox, radio or switch tiles. Each item reports a layout id as its type, and createViewHolder
 * turns that id into a view holder. Holders register their clicks through bindItemClick. A button
 * click runs the button's onClick and then selectListener. A check tile click hands toggled copies
 * of items to items and then calls dismissListener, and getCheckedIds later reads back the values
 * of the tiles that are checked.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import app.purchase.ItemAdapter

open class DialogSheetAdapter<ItemId : Any>(
    list: List<SheetItem>, private val dismissListener: () -> Unit,
    private val selectListener: () -> Unit
) : ItemAdapter<DialogSheetAdapter.SheetItem, DialogSheetAdapter.SheetViewHolder<out DialogSheetAdapter.SheetItem>>(SheetItem::class.java, list) {
    override fun createViewHolder(
        view: View,
        i: Int
    ): SheetViewHolder<out SheetItem> {
        // i is compared with the layout ids that items return as type, and any other id throws
        // SwitchCaseException. Subheader and message rows share one holder because it only fills
        // header_text_view.
        return when (i) {
            R.layout.dialog_sheet_button_positive -> ButtonViewHolder<ButtonItem>(view)
            R.layout.dialog_sheet_tile_subheader, R.layout.dialog_sheet_message -> HeaderViewHolder<TextItem>(
                view
            )
            R.layout.dialog_sheet_tile_checkbox, R.layout.dialog_sheet_tile_radio_button, R.layout.dialog_sheet_tile_switch -> CheckViewHolder<CheckItem<ItemId>>(
                view
            )
            else -> throw SwitchCaseException(i)
        }
    }

    /**
     * Returns the value of every checked CheckItem, in the order of items, and an empty list when
     * none is checked. Rows of other kinds are skipped.
     */
    fun getCheckedIds(): Collection<ItemId> {
        val collection = ArrayList<ItemId>()
        for (fo in items) {
            if (fo is CheckItem<*> && fo.checked) collection.add(fo.value as ItemId)
        }
        return collection
    }

    open class TextItem(
        val text: CharSequence, key: Int,
        private val resId: Int
    ) : SheetItem(key) {
        override val type: Int
            get() = resId
    }

    open class ButtonItem(
        text: CharSequence, key: Int, resId: Int = R.layout.dialog_sheet_button_positive,
        val onClick: ((View) -> Unit)?
    ) : TextItem(text, key, resId)

    /**
     * Items are not changed in place. A state change is made by building a new copy.
     */
    open class CheckItem<ItemId> 
    (
        text: CharSequence, val secondaryText: CharSequence?,
        key: Int, val value: ItemId, val checked: Boolean, resId: Int, val radio: Boolean
    ) : TextItem(text, key, resId) {
        /**
         * The copy keeps text, key, value, radio and layout id (type), and only inverts checked.
         */
        open fun toggled(): CheckItem<ItemId> = CheckItem<ItemId>(text, secondaryText, key, value, !checked, type, radio)

        /**
         * require throws IllegalArgumentException when other is not a CheckItem. The base check
         * always returns true, so checked alone decides whether the content differs.
         */
        override fun isContentSame(other: SheetItem) : Boolean {
            require(other is CheckItem<*>)
            return super.isContentSame(other) && this.checked == other.checked;
        }
    }

    /**
     * key is the identity used by isItemSame, and compareTo sorts by ascending key. For example,
     * keys 3 and 5 give -2, so 3 comes first.
     */
    abstract class SheetItem(val key: Int) : ItemAdapter.ItemModel<SheetItem> {
        override fun isItemSame(other: SheetItem) = this.key == other.key

        override fun isContentSame(other: SheetItem) = true

        override fun compareTo(other: SheetItem) = this.key - other.key
    }

    abstract class SheetViewHolder<Item : SheetItem>(view: View) : ItemAdapter.ItemViewHolder<SheetItem>(view) {
        /**
         * This is final so that subclasses implement bind with their narrowed item type, and the
         * cast is made in one place.
         */
        final override fun bindItem(item: SheetItem) {
            bind(item as Item)
        }

        abstract fun bind(item: Item)
    }

    open class HeaderViewHolder<Item : TextItem>(view: View) : SheetViewHolder<Item>(view) {
        protected val headerText: TextView = itemView.findViewById(R.id.header_text_view)

        override fun bind(item: Item) {
            headerText.text = item.text
        }
    }

    /**
     * This is inner so the click handler can reach the adapter's selectListener.
     */
    open inner class ButtonViewHolder<Item : ButtonItem>(view: View) : HeaderViewHolder<Item>(view) {
        init {
            this@DialogSheetAdapter.bindItemClick<Item>(this, itemView) { view, item ->
                // Pass the event to listener
                item.onClick?.invoke(view)

                // Notify the select listener
                this@DialogSheetAdapter.selectListener.invoke()
            }
        }
    }

    open inner class CheckViewHolder<Item : CheckItem<ItemId>>(view: View) : HeaderViewHolder<Item>(view) {
        private val checkBox: CompoundButton = itemView.findViewById(R.id.compound_button)
        private val secondaryTextView: TextView = itemView.findViewById(R.id.secondary_text_view)

        init {
            // For a radio click on an unchecked item, every radio item that is checked or is the
            // clicked one becomes a toggled copy. If A is checked and B is clicked, this gives A
            // unchecked and B checked. Clicking a radio item that is already checked adds nothing,
            // but dismissListener still runs.
            this@DialogSheetAdapter.bindItemClick<Item>(this, itemView) { view, f ->

                if (f.radio) {
                    // Check itemView if not already checked
                    if (!f.checked) {
                        // Select current item and uncheck others
                        items.addAll(
                            items.map { fo -> (fo as? CheckItem<ItemId>)?.takeIf {it.radio}?.takeIf {it.checked || fo == f}?.toggled() }
                                .filterNotNull()
                        )
                    }
                } else {
                    // Toggle the current single value
                    items.add(f.toggled())
                }

                // Notify the dismiss listener
                this@DialogSheetAdapter.dismissListener.invoke()
            }
        }

        override fun bind(item: Item) {
            super.bind(item)

            // Set the checked state of radio/checkbox
            checkBox.isChecked = item.checked

            // Additional text info for item
            val secondaryText = item.secondaryText
            // Both branches set visibility, so each bind fully decides it. GONE makes an empty
            // line take no space.
            if (!secondaryText.isNullOrEmpty()) {
                secondaryTextView.visibility = View.VISIBLE
                secondaryTextView.text = secondaryText
            } else {
                secondaryTextView.visibility = View.GONE
            }
        }
    }
}
