/*
 * Purchase sheet that shows only the progress text, made visible and set to the no-Play-services
 * error.
 */
package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

class NoPlayServicesView(activity: PurchaseProActivity) : PurchaseSheet(activity) {

    override fun bindContent() {
        val textView: TextView = progressText
        textView.visibility = View.VISIBLE
        textView.text = activity.getText(R.string.error_no_play_services)
    }
}
