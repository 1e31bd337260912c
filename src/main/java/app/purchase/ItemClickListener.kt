/*
 * Adapts a BillingManager.MenuAction into a preference click listener, handing the action the
 * clicked row's view.
 */
package app.purchase

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter as SettingsAdapter

class ItemClickListener(
    private val menuAction: BillingManager.MenuAction
): Preference.OnClickListener {
    override fun onClick(preference: Preference, holder: SettingsAdapter.ViewHolder): Boolean {
        menuAction.onClick(holder.itemView)
        return false
    }
}
