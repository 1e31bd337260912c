/*
 * Exposes the Look section's changed preference keys to its page as observable data.
 */
package app.purchase

import androidx.lifecycle.LiveData

/**
 * What the Look page ([LookSettingsFragment]) follows of its section ([LookSettingsScreen]): each
 * preference key changed while it is open, delivered once.
 */
interface LookSettingsScreenModel {
    val changedKeys: LiveData<String>
}
