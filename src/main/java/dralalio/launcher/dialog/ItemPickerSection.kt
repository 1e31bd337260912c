/*
 * Shows a SelectionDialog's items in a recycler sheet, with an optional small icon, and passes the
 * checked ids to onSelectionComplete when the sheet's views are removed. The adapter's first
 * callback clears loading and, with closeOnCheck, dismisses the sheet; the second callback always
 * dismisses it. Ids are reported only while loading is false, which is its starting value when
 * proBadge is false.
 */
package dralalio.launcher.dialog

import android.widget.ImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import dralalio.launcher.R

internal class ItemPickerSection<ItemId : Any>(host: DialogHost, dialog: SelectionDialog<ItemId>,)
    : RecyclerSheetDialog<SelectionDialog<ItemId>>(host, dialog, dialog.title,
        showProBadge = dialog.proBadge) {

    /**
     * Starts true for proBadge sheets, so closing one before any check reports nothing.
     */
    private var loading = dialog.proBadge

    private val smallImageView = sheetContainer.findViewById<ImageView>(R.id.small_image_view)

    private val adapter = dialog.createAdapter(
        dialog.items,
        {
            loading = false

            // With closeOnCheck a check closes the sheet here, which then reports the ids.
            if (dialog.closeOnCheck) {
                dismiss()
            }
        },
        {
            dismiss()
        }
    )

    init {
        dialog.icon?.let { icon ->
            smallImageView.isVisible = true

            smallImageView.apply {
                if (!dialog.dismissable) {
                    // The tint is cleared only for non-dismissable dialogs, so the drawable shows
                    // its own colours.
                    imageTintList = null
                }

                setImageDrawable(icon)
            }
        } ?: run {
            smallImageView.isGone = true
        }

        recyclerView.adapter = adapter
    }

    override fun removeViews() {
        super.removeViews()

        if (!loading) {
            model.onSelectionComplete?.invoke(adapter.getCheckedIds())
        }
    }
}
