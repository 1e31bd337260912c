/*
 * Builds the contextual profiles dialog configuration for the Locale setting editor, loading the
 * profiles from the database on the IO dispatcher. The loaded profiles are numbered by their
 * position, and the add row always ends the list.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher as a Locale (Tasker) plug-in: its setting editor is the contextual profiles dialog,
 * whose picked profile the home window returns to Locale ([LaunchRequest]).
 */
class LocalePlugin(private val launcher: LauncherContext) {

    /** Lists the stored profiles, named by their order of creation, and the row that adds one. */
    fun showSettingEditor(host: DialogHost) {
        host.launch {
            ContextualProfilesDialog.Config(launcher, true, loadProfiles())
        }
    }

    /**
     * Reads the stored profiles again while the editor shows them: when they changed (a profile was
     * deleted), the editor shows the new list.
     */
    fun reload() {
        launcher.launch {
            val shown = launcher.dialogManager.currentDialog as? ContextualProfilesDialog.Config ?: return@launch
            val profiles = loadProfiles()
            // The lists are compared profile by profile, and the current dialog is checked again
            // after the suspending load, so a dialog that was closed or replaced meanwhile is left
            // alone.
            if (profiles.map { it.profile } != shown.profiles.map { it.profile } &&
                launcher.dialogManager.currentDialog === shown) {
                ContextualProfilesDialog.Config(launcher, shown.isEnabled, profiles)
            }
        }
    }

    private suspend fun loadProfiles(): List<ContextualProfilesDialog.ProfileItem> {
        // Null entries and a null list are dropped, so an empty store yields only the add row.
        val lines = withContext(Dispatchers.IO) { launcher.database.settingsDao().spanRecords.orEmpty().filterNotNull() }
        // Names are numbered from 1 by position: the third profile gets profile_name with 3.
        val profiles = lines.mapIndexed { index, line ->
            ContextualProfilesDialog.ProfileItem(launcher.context.getString(R.string.profile_name, index + 1), line)
        }
        return profiles + ContextualProfilesDialog.AddItem
    }
}
