/*
 * A replaceable list item that shows tutorial hints when tapped. The touch-bounds button starts a
 * spring animation on the row's view and shows a drag-handle toast. Any other tap shows an
 * edit-mode explanation, but only while the screen manager's mode is 0 or 1.
 */
package app.purchase

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollItem

open class TutorialItem(
	launcherContext: LauncherContext,
	position: Int, item: Item, itemId: Long,
	scrollItem: ScrollItem,
	val showTouchBounds: Boolean) : ReplaceableItem(launcherContext, position, item, itemId, scrollItem) {

	/**
	 * A damping ratio below 1 is underdamped, so the value overshoots and bounces before it
	 * settles.
	 */
	private val spring = SpringAnimator(0f).also {
		it.dampingRatio = 0.5f
		it.stiffness = 150f
	}

	override fun isSameItem(a: DisplayItem): Boolean {
		// Two items that differ only in showTouchBounds do not count as the same item.
		return super.isSameItem(a) && a is TutorialItem && a.showTouchBounds == showTouchBounds
	}

	protected fun showDragHandleTutorial(item: ListItem) {
		val view = item.view
		val animation = ViewSpringAnimation(view, ThemeColors.dragHandle)
		animation.setSpring(spring)
		// The start velocity is ten times the platform's density-scaled minimum fling velocity, so
		// the kick keeps the same physical speed across screens.
		animation.setVelocity(ViewConfiguration.get(launcherContext.context).scaledMinimumFlingVelocity.toFloat() * 10f)
		animation.setStartValue(0f)
		animation.start()
		Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_SHORT).show()
	}

	/** The list's edit mode: its [ScreenManager.mode]. */
	private val editor get() = launcherContext.screenManager

	override fun onClick(item: ListItem, view: View) {
		when (view.id) {
			R.id.button_touch_bounds -> showDragHandleTutorial(item)
			else -> if (editor.mode == 0 || editor.mode == 1) {
				Toast.makeText(context, context.getString(R.string.edit_mode_tap_explanation), Toast.LENGTH_SHORT).show()
			}
		}
	}

	companion object
}
