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
            val lines = withContext(Dispatchers.IO) { launcher.database.settingsDao().spanRecords.orEmpty().filterNotNull() }
            val profiles = lines.mapIndexed { index, line ->
                ContextualProfilesDialog.ProfileItem(launcher.context.getString(R.string.profile_name, index + 1), line)
            }
            ContextualProfilesDialog.Config(launcher, true, profiles + ContextualProfilesDialog.AddItem)
        }
    }
}
