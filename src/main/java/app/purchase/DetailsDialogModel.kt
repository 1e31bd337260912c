/*
 * Holds the data for a details dialog about one item, anchored at a point on the screen. It also
 * records whether the dialog was opened from search or home. show turns an anchor view into the
 * centre point of that view and hands a new model to the dialog manager. The manager later asks
 * the model for its DetailsDialog presenter.
 */
package app.purchase

import android.content.Context
import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel

class DetailsDialogModel(launcherContext: LauncherContext, val item: Item, val anchor: Point) : DialogModel() {
    val preferences = launcherContext.prefs

    // The screen the popup was opened on decides which rows it offers.
    private val source = when (launcherContext.screenManager.currentScreen()?.type) {
        // A null current screen falls through to HOME as well.
        ScreenType.SEARCH -> ItemSource.SEARCH
        else -> ItemSource.HOME
    }

    init {
        launcherContext.context.packageManager
    }

    fun getItemInfo(): Item = item

    fun getSource(): ItemSource = source

    override fun createPresenter(host: DialogHost) = DetailsDialog(host, this)

    companion object {
        fun show(launcherContext: LauncherContext, anchorView: View, item: Item) {
            // Shortcut entries (anchor type 5) never open this dialog.
            if (item is Item && item.getBinder().type == 5) return

            val point = IntArray(2)
            anchorView.getLocationOnScreen(point)
            // Converts the view's top-left corner into its centre: a view at (100, 200) that is 50
            // by 30 gives the point (125, 215).
            point[0] += (anchorView.width / 2f).toInt()
            point[1] += (anchorView.height / 2f).toInt()
            launcherContext.dialogManager.replaceDialog(DetailsDialogModel(launcherContext, item, Point(point[0], point[1])))
        }

        /** Opens the editor of the item's icon and name. */
        fun openEditor(context: Context, host: DialogHost, item: Item) {
host.launcherContext.customIcons.showIconEditor(item)
        }
    }
}
