/*
 * Exposes two preference-backed LiveData values, automatic search and the welcome flag, plus a
 * search-started flag. Both values are read once at construction. After attach, a
 * SharedPreferences listener pushes later changes into the LiveData until the owner is destroyed.
 * SettingsModel creates one HomeSettings and always hands out that same instance.
 */
package common

import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.search.SearchScreen

/** The launcher's settings as the home window reads them. */
class SettingsModel(launcher: LauncherContext) {
    private val homeSettings = HomeSettings(launcher)

    fun homeSettings() = homeSettings
}

/**
 * The home window's settings: automatic search (the search field opens by itself; Sesame's integration
 * turns it on) and the first-start welcome (the setup wizard, shown until the boot state is set). They
 * follow the preferences while a window is attached.
 */
class HomeSettings(private val launcher: LauncherContext) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Values come from the preferences at construction. A change made before attach is not seen
     * until that key changes again.
     */
    private val automaticSearch = MutableLiveData(launcher.prefs.getBoolean(KEY_HOME_SEARCH, false))
    /**
     * Boot state 0, which is also the default when the key is missing, means the welcome is still
     * due.
     */
    private val welcomeVisible = MutableLiveData(launcher.prefs.getInt(KEY_BOOT_STATE, 0) == 0)

    fun automaticSearch(): LiveData<Boolean> = automaticSearch

    fun welcomeVisible(): LiveData<Boolean> = welcomeVisible

    /** Search is off while the search page itself is switched off. */
    fun isSearchEnabled(): Boolean = (launcher.screenManager.currentScreen() as? SearchScreen)?.isEnabled() ?: true

    /** Notes that the user has opened the search; the flag is only written while it is still false. */
    fun setSearchStarted(started: Boolean) {
        // Comparing first skips the write when the stored value already matches; a missing key
        // reads as false.
        if (launcher.prefs.getBoolean(KEY_SEARCH_STARTED, false) != started) {
            launcher.prefs.edit().putBoolean(KEY_SEARCH_STARTED, started).apply()
        }
    }

    /** Follows the preferences while [owner] lives. */
    fun attach(owner: LifecycleOwner) {
        launcher.prefs.registerOnSharedPreferenceChangeListener(this)
        // Unregistering on ON_DESTROY ends the link between the preferences and this object when
        // the owner goes away.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) launcher.prefs.unregisterOnSharedPreferenceChangeListener(this)
        })
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Keys other than these two are ignored. A null key, which comes when the preferences are
        // cleared, changes nothing.
        when (key) {
            KEY_HOME_SEARCH -> automaticSearch.value = prefs.getBoolean(KEY_HOME_SEARCH, false)
            KEY_BOOT_STATE -> welcomeVisible.value = prefs.getInt(KEY_BOOT_STATE, 0) == 0
        }
    }

    private companion object {
        const val KEY_HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
        const val KEY_BOOT_STATE = "dralalio.launcher.key.BOOT_STATE"
        const val KEY_SEARCH_STARTED = "dralalio.launcher.key.SEARCH_STARTED"
    }
}
