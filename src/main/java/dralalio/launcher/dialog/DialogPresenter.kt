package dralalio.launcher.dialog

import android.view.View
import android.view.inputmethod.InputMethodManager
import app.purchase.ItemListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Registers with the launcher's item listener when built; onDestroy must be called to unregister
 * it and cancel its main-thread coroutines.
 */
abstract class DialogPresenter<DM: DialogModel>(
	host: DialogHost, model: DM) :
	ItemListener.LayoutListener, CoroutineScope by MainScope() {

	val host = host
	val model = model
	val navigator = host.launcherContext
	val dialogManager = host.dialogManager

	init {
		navigator.itemListener.addListener(this, false)
	}

	open fun onDestroy() {
		// Cancels every coroutine started in this presenter's scope, so none runs after it is torn
		// down.
		coroutineContext.cancel()
		navigator.itemListener.removeListener(this)
	}

	override fun onLayoutChanged(listener: ItemListener) {
		// void
	}

	abstract fun bindView()

	fun focusAndShowKeyboard(view: View) {
		/**
		 * Puts the focus on the view and shows the soft keyboard.
		 */
		view.requestFocus()
		// SHOW_IMPLICIT is a soft request, so the system may choose not to show the keyboard.
		host.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
		/**
		 * Also, whenever we lose focus on the item, we also hide the keyboard.
		 */
		view.setOnFocusChangeListener { v, hasFocus ->
			if (!hasFocus) {
				host.inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
			}
		}
	}

	fun dismiss() {
		// Dismissal goes through the launcher's dialog destination, which decides the teardown,
		// rather than removing views directly.
		navigator.dialogManager.dismissDialog(model, false)
	}
}
