/*
 * Base for dialog data: subclasses build their presenter for a host, animated and not cancelable
 * by default.
 */
package dralalio.launcher.dialog

abstract class DialogModel {

	var owner: DialogDestination? = null

	abstract fun createPresenter(host: DialogHost): DialogPresenter<out DialogModel>

	open fun isAnimated(): Boolean { return true }

	open fun isCancelable(): Boolean { return false }

	open fun onCreated() {}
}
