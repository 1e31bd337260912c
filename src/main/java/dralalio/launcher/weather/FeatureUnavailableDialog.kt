/*
 * Sets up a confirm dialog with the Pro promotion title and description; it can be cancelled and
 * has only the default positive button, so no choice in it leads anywhere.
 */
package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog

/**
 * Shown when a Pro feature (the weather location) is chosen without Pro: the feature is part of
 * Pro, and the sheet only closes.
 */
object FeatureUnavailableDialog : (ConfirmDialog.DialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        builder.setTitleRes(R.string.pro_promotion_title)
        builder.setMessageRes(R.string.pro_screen_description)
        builder.setCancelable()
        builder.setPositiveButtonDefault()
    }
}
