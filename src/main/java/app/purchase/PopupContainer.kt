/*
 * Holds which item's popup is open and the view it hangs from; show and dismiss change both
 * together. logPopup opens a popup through both the container and the actions manager.
 */
package app.purchase

import android.view.View
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherContext

/**
 * The long-press popup of the launcher: at most one item's popup is open at a time. The popup view
 * observes [shown] and anchors on [anchorView].
 */
class PopupContainer {
    val shown = MutableLiveData<Item?>(null)

    var anchorView: View? = null
        private set

    val isShowing: Boolean get() = shown.value != null

    fun show(item: Item, anchor: View) {
        // Set before shown changes, so an observer woken by the change already reads the new
        // anchor.
        anchorView = anchor
        shown.value = item
    }

    fun dismiss() {
        anchorView = null
        shown.value = null
    }
}

/**
 * Opens the popup of [item] on the row [holder] and notes it in the log: the quick actions (its
 * notifications and shortcuts), whose app options row opens the details popup.
 */
fun logPopup(container: PopupContainer, launcher: LauncherContext, item: Item, holder: ItemHolder) {
    timber.log.Timber.d("popup %s", item)
    // Recorded in the container first, then opened by the actions manager on the same row view.
    container.show(item, holder.itemView)
    launcher.actionsManager.openFromView(item, holder.itemView)
}
