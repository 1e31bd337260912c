/*
 * Declares what a dialog needs from the screen that hosts it: a coroutine scope and lifecycle, the
 * container its views go into, the activity, the input method manager and the launcher context.
 * Unless overridden, the three service properties read the matching members of launcherContext.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.CoroutineScope

interface DialogHost : CoroutineScope, androidx.lifecycle.LifecycleOwner {

	var presenter: DialogPresenter<*>?

	val dialogHistory: DialogDestination

	val container: ViewGroup

	val dialogManager: androidx.appcompat.app.AppCompatActivity

	val inputMethodManager: InputMethodManager

	val launcherContext: LauncherContext

	/** The launcher's services, as a sheet's own buttons reach them. */
	val permissionManager: app.purchase.PermissionManager get() = launcherContext.permissionManager

	val keyValueStore: app.purchase.KeyValueStore get() = launcherContext.keyValueStore

	val calendarSettings: app.purchase.CalendarManager get() = launcherContext.calendarManager

}
