package app.purchase

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel

class DetailsDialogModel(launcherContext: LauncherContext, val item: LauncherItem, val anchor: Point) : DialogModel() {
    val preferences = launcherContext.workspace.settings

    init {
        launcherContext.dialogHost.packageManager
    }

    override fun createPresenter(host: DialogHost) = DetailsDialog(host, this)

    companion object {
        fun show(launcherContext: LauncherContext, anchorView: View, item: LauncherItem) {
            // Item entries with itemId 5 never open this dialog.
            if (item is Item && item.itemId == 5) return

            val point = IntArray(2)
            anchorView.getLocationOnScreen(point)
            // The anchor becomes the view's centre on screen, e.g. a 50x30 view at (100,200) gives
            // (125,215).
            point[0] += (anchorView.width / 2f).toInt()
            point[1] += (anchorView.height / 2f).toInt()
            launcherContext.actions.showDialog(DetailsDialogModel(launcherContext, item, Point(point[0], point[1])))
        }
    }
}
