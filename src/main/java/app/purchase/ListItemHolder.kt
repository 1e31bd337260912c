package app.purchase

import android.view.View
import dralalio.launcher.core.LauncherContext

/** The adapter that presents a list's rows to their view holders. */
typealias ItemPresenter = HomeAdapter

/** The view holder of a home tile: its view, the adapter it shows in, and whether it may be dragged. */
open class ListItemHolder(
    val launcher: LauncherContext,
    val presenter: ItemPresenter,
    view: View,
    val movable: Boolean = false
) : ListItem(view)
