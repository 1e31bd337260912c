/*
 * Click handler for a sheet dialog that sets the font type to 3 after a 300 ms pause, then
 * refreshes the typefaces.
 */
package dralalio.launcher.text

import android.view.View
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.dialog.SimpleSheetDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FontItemClickListener(private val settings: FontSettings, private val presenter: DialogPresenter<*>): (SimpleSheetDialog, View) -> Unit {
    override operator fun invoke(dialog: SimpleSheetDialog, view: View) {
        // Clicks do nothing once the font type is already 3.
        if (settings.getFontTypeOf() != 3) {
            // The coroutine runs in the presenter's scope, so the delay suspends without blocking
            // the click.
            presenter.launch {
                delay(300)
                settings.setFontTypeFor(settings, 3)
                settings.refreshTypefacesFor(settings)
            }
        }
    }
}
