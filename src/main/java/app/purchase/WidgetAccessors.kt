/*
 * Thin extension functions and one property that give the widget code shorter names for launcher
 * services and widget rows. Each one forwards straight to a single existing member, so the file
 * holds no state and needs no call order.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.savesystem.Database
import dralalio.launcher.widget.WidgetData
import dralalio.launcher.widget.WidgetTile

// The names the widget lines call the services and rows by.

fun dralalio.launcher.core.DialogHost.getDialogManager(): DialogManager = dialogManager

fun DialogManager.show(dialog: DialogModel) = replaceDialog(dialog)

fun Database.getWidgetDao() = widgetDao()

fun ServiceContainer.getLifecycleHelper(): ItemModel = lifecycleHelper

/** The item model's widget tiles. */
fun ItemModel.getTiles(): List<WidgetTile> = getWidgets().filterIsInstance<WidgetTile>()

fun WidgetData.getId() = id

fun WidgetData.getPackageName() = packageName

/**
 * Only changes the row object in memory; nothing here saves it.
 */
fun WidgetData.setLabel(label: String) {
    this.label = label
}

/** The home window's command bus. */
val LauncherContext.homeCommands: HomeCommandDispatcher get() = platform.resultHolder

/** The home window is made again (after the home widget's move). */
class RecreateHomeCommand

/**
 * The command object carries no data and only selects this overload, which calls recreateHome on
 * the dispatcher.
 */
fun HomeCommandDispatcher.use(command: RecreateHomeCommand) = recreateHome()
