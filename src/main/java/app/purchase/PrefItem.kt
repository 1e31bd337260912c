/*
 * Base class for settings rows that build a preference screen and listen for shared-preference
 * changes. Each instance registers itself as a listener when it is constructed. Calling detach
 * unregisters it and, recursively, all of its children. Pro-gated rows send clicks or toggles
 * through showProDialogIfNeeded, which runs the action for Pro users and otherwise shows a dialog
 * built from the given title and optional message.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.ui.DialogHostActivity
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

abstract class PrefItem(protected val core: LauncherContext, protected val key: String) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    open val children: List<PrefItem> = emptyList()

    protected val context: Context = core.context

    init {
        core.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    abstract fun createPreferences(builder: PreferenceScreen.Builder): PreferenceScreen

    open fun detach() {
        core.prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Recursion lets one call on the root unregister the whole subtree.
        children.forEach(PrefItem::detach)
    }

    /**
     * Does nothing by default, and subclasses override it to react to preference changes.
     */
    override fun onSharedPreferenceChanged(p: SharedPreferences?, s: String?) {}

    open fun createItem(vm: SettingsViewModelOwner, event: SettingsScreen.ChildEvent): SettingsScreen =
        SettingsScreen(vm, event)


    /**
     * Searches only direct children, not deeper descendants, and returns null when no key matches.
     */
    fun findChildByKey(key: String): PrefItem? =
        children.find { it.key == key }

    /** Closes the settings, so what the row opened shows on home. */
    protected fun closeSettings() = onClickShowPro()

    // Closes the settings screen, or refreshes any other open activity
    protected fun onClickShowPro() {
        core.platform.observe {
            // Any other value returned by get(), null included, matches neither branch, so nothing
            // happens.
            when (val activity = it.get()) {
                is SettingsActivity -> activity.finish()
                is DialogHostActivity -> activity.consumesBackPress()
            }
        }
    }

    fun checkForProOnClick(
        preference: Preference, titleRes: Int, message: Int = 0, onClick: () -> Unit = {}
    ) {
        preference.clickListener = Preference.OnClickListener { _, _ ->
            this@PrefItem.showProDialogIfNeeded(titleRes, message, onClick)
            false
        }
    }

    fun onCheckedChangeRequirePro(
        preference: TwoStatePreference,
        titleRes: Int,
        message: Int = 0,
        onClick: () -> Unit = {}
    ) {
        // The listener returns the gate's result: true after onClick runs for Pro users, false
        // when the dialog is shown instead.
        preference.checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, _ ->
            showProDialogIfNeeded(titleRes, message, onClick)
        }

    }

    private fun showProDialogIfNeeded(titleRes: Int, message: Int, onClick: () -> Unit): Boolean {
        return if (core.storage.proStatus.isPro) {
            onClick()
            true
        } else {
            // showDialog's sheet is cancelable; its buttons offer Pro and no negative button.
            core.dialogManager.showDialog {
                setTitleRes(titleRes)
                // Zero is the default and means no message, so the dialog then shows only the
                // title.
                if (message != 0) {
                    setMessageRes(message)
                }
                setParams(core.storage)
            }
            false
        }
    }


}
