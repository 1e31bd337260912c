/*
 * Holds one action's display fields under a fixed key. copyFrom overwrites every field but the key
 * with another item's values, including those whose setters are private. Equality and hashing use
 * only the key and runtime class.
 */
package app.purchase

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

abstract class ActionItem(val key: String) {

	fun copyFrom(other: ActionItem) {
		label = other.label
		iconRes = other.iconRes
		description = other.description
		position = other.position
		title = other.title
		requestCode = other.requestCode
		icon = other.icon
		count = other.count
		subtitle = other.subtitle
		color = other.color
		visible = other.visible
	}

	var title: CharSequence? = null
		private set
	var subtitle: CharSequence? = null
		private set
	var label: CharSequence = ""
	var description: CharSequence? = null
	var icon: Drawable? = null
		private set
	@DrawableRes
	var iconRes = -1
	var requestCode = -1
	var position = -1
	var count = -1
	@ColorInt
	var color = -1
		private set
	var visible = true
		private set

	override fun hashCode() = key.hashCode()

	/**
	 * Items of different subclasses sharing a key are unequal, though their hash codes match.
	 */
	override fun equals(other: Any?) = other != null && (this === other ||
			javaClass == other.javaClass && key == (other as ActionItem).key)

}
