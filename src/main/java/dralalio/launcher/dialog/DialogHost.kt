package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.CoroutineScope

/**
 * Supplies what a presenter needs: a coroutine scope, the view container that dialogs are added
 * to, the keyboard manager and the launcher context.
 */
interface DialogHost : CoroutineScope, androidx.lifecycle.LifecycleOwner {

	/**
	 * The presenter now showing, or null when none is.
	 */
	var presenter: DialogPresenter<*>?

	val dialogHistory: DialogDestination

	val container: ViewGroup

	val dialogManager: androidx.appcompat.app.AppCompatActivity

	val inputMethodManager: InputMethodManager

	val launcherContext: LauncherContext

}
