/*
 * Dialog model for the usage dialog, giving it the billing status and the database from the
 * launcher context.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.savesystem.Database

/**
 * The usage dialog ([UsageDialog]): the Pro status it is shown for and the database whose usage
 * history it counts.
 */
class UsagePresenter(launcher: LauncherContext) : DialogModel() {
    val billing: BillingManager = launcher.storage
    val database: Database = launcher.database

    /**
     * Each host gets a new UsageDialog over this same model.
     */
    override fun createPresenter(host: DialogHost) = UsageDialog(host, this)
}
