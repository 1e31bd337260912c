package app.purchase

class ItemClickListener(
    private val menuAction: BillingManager.MenuAction
): Preference.ClickListener {
    /**
     * Passes the row's view to the menu action. This listener always returns false.
     */
    override fun onClick(preference: Preference, holder: SettingsAdapter.ViewHolder): Boolean {
        menuAction.onClick(holder.itemView)
        return false
    }
}
