/*
 * Bottom sheet dialog whose content is a vertical RecyclerView with an optional header text, a
 * scroll-dependent header shadow and a pro badge. The views are looked up in the inflated sheet
 * layout once the base constructor has run, and the constructor then configures them from its
 * arguments. The sheet settles collapsed rather than expanded, and the bottom window-inset padding
 * goes to the list.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.FeatureFlags
import extensions.BadgeUtils

open class RecyclerSheetDialog<Model : DialogModel> : BaseSheetDialog<Model> {

    /**
     * The base constructor has inflated sheetContainer before these initializers run, so the
     * lookups search the dialog_sheet_recycler_view layout.
     */
    protected val recyclerView: RecyclerView = sheetContainer.findViewById(R.id.recycler_view)
    protected val headerTextView: TextView = sheetContainer.findViewById(R.id.header_text_view)
    /**
     * Nullable because the layout may lack these views; the shadow and badge setup is skipped when
     * they are missing.
     */
    private val headerView: View? = sheetContainer.findViewById(R.id.header_view)

    private val proBadge: View? = sheetContainer.findViewById(R.id.pro_badge)

    protected val bottomButton: TextView = sheetContainer.findViewById(R.id.bottom_button)

    /**
     * A titleRes of 0 gives an empty header text; the other constructor hides the header when
     * the resulting text is empty.
     */
    constructor(host: DialogHost, model: Model, @StringRes titleRes: Int = 0, showProBadge: Boolean = false) : this(
        host,
        model,
        if (titleRes == 0) "" else host.dialogManager.getString(titleRes),
        showProBadge
    )

    constructor(host: DialogHost, model: Model, headerText: CharSequence, showProBadge: Boolean = false) : super(
        host,
        model,
        R.layout.dialog_sheet_recycler_view
    ) {
        recyclerView.layoutManager = LinearLayoutManager(host.dialogManager)

        if (headerText.isNotEmpty()) {
            headerTextView.apply {
                visibility = View.VISIBLE
                text = headerText
            }
        } else {
            headerTextView.visibility = View.GONE
        }

        if (FeatureFlags.scrollShadowEnabled && headerView != null) {
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                updateHeaderShadow()
            }
        }

        if (proBadge != null) {
            BadgeUtils.setProBadgeVisibility(proBadge, showProBadge)
        }
    }

    /**
     * Makes settleSheet collapse the sheet instead of expanding it.
     */
    override fun shouldShowDimmer() = false

    private fun updateHeaderShadow() {
        // Selected while the list is scrolled away from its top, where canScrollVertically(-1) is
        // true; back at the top it is deselected.
        headerView?.isSelected = recyclerView.canScrollVertically(-1)
    }

    override fun getSheetContent(): View = recyclerView
}
