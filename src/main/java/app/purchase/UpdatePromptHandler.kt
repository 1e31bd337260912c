/*
 * Sets up a confirm dialog builder for the update prompt: a title, a positive button that carries
 * ShortcutDismissHandler, and a cancel button.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog

object UpdatePromptHandler : ((ConfirmDialog.DialogBuilder) -> Unit) {

    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        with(builder) {
            setTitleRes(R.string.update_prompt_title)
            setPositiveButtonRes(R.string.update_prompt_positive, ShortcutDismissHandler)
            setButtonsRes(R.string.button_cancel)
        }
    }
}
