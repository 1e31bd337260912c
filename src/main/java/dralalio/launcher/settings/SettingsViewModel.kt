/*
 * Keeps one LiveData slot for the page event; SettingsActivity observes it and turns each new
 * value into a page.
 */
package dralalio.launcher.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.purchase.SettingsScreen

/** The settings page now shown: a page dispatches the child it opens, or its parent on back. */
class SettingsViewModel : ViewModel() {
    private val page = MutableLiveData<SettingsScreen.ChildEvent>()

    val currentPage: LiveData<SettingsScreen.ChildEvent> get() = page

    fun dispatch(event: SettingsScreen.ChildEvent) {
        // setValue needs the main thread, and every call notifies the observers, even when the
        // same event is set again.
        page.value = event
    }
}
