/*
 * Fills a simple sheet from a ConfirmDialog model: optional custom content, title, message, two
 * icons, two buttons and a badge, each hidden when its value is missing. Custom content is
 * inflated from dialog.theme and passed, with this presenter, to neutralListener. A button tap
 * sets buttonClicked, runs the model's listener and dismisses when autoDismiss is set, and on
 * destroy checkedListener learns whether any button was tapped.
 */
package dralalio.launcher.dialog

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.ui.ButtonDefaultBackground

open class SimpleSheetDialog(host: DialogHost, dialog: ConfirmDialog)
	: BaseSheetDialog<ConfirmDialog>(host, dialog, R.layout.dialog_sheet_simple) {

	private val headerTextView = sheetContainer.findViewById<TextView>(R.id.header_text_view)
	private val contentTextView = sheetContainer.findViewById<TextView>(R.id.content_text_view)
	private val largeImageView = sheetContainer.findViewById<ImageView>(R.id.large_image_view)
	private val smallImageView = sheetContainer.findViewById<ImageView>(R.id.small_image_view)
	private val positiveButton = sheetContainer.findViewById<TextView>(R.id.button_positive)
	private val negativeButton = sheetContainer.findViewById<TextView>(R.id.button_negative)
	private val proBadge = sheetContainer.findViewById<View>(R.id.pro_badge)

	private var buttonClicked = false

	init {
		// A theme of 0 skips the custom content and leaves its container untouched.
		if (dialog.theme != 0) {
			val container = sheetContainer.findViewById<ViewGroup>(R.id.content_view_container)!!
			container.visibility = View.VISIBLE

			val view = layoutInflater.inflate(dialog.theme, container, false)
			container.addView(view);

			dialog.neutralListener?.invoke(this, view)
		}

		// Header
		if (dialog.title.isNullOrEmpty()) {
			headerTextView.visibility = View.GONE
		} else {
			headerTextView.visibility = View.VISIBLE
			headerTextView.text = dialog.title
		}

		if (dialog.message != null) {
			contentTextView.visibility = View.VISIBLE
			// With dismissOnTouch set, the message gets link movement and a spannable buffer, so
			// links in it can be tapped.
			if (dialog.dismissOnTouch) {
				contentTextView.movementMethod = LinkMovementMethod.getInstance()
				contentTextView.setText(dialog.message, TextView.BufferType.SPANNABLE)
			} else {
				contentTextView.text = dialog.message
			}
		} else {
			contentTextView.visibility = View.GONE
		}

		// Body
		if (dialog.message.isNullOrEmpty()) {
			contentTextView.visibility = View.GONE
		} else {
			contentTextView.visibility = View.VISIBLE
			contentTextView.text = dialog.message
		}

		dialog.secondaryIcon?.let {
			smallImageView.visibility = View.VISIBLE
			// Clearing the tint list shows the drawable in its own colors.
			if (!dialog.isSecondaryIconTinted) { smallImageView.imageTintList = null }
			smallImageView.setImageDrawable(it)
		} ?: run {
			smallImageView.visibility = View.GONE
		}

		dialog.icon?.let {
			largeImageView.visibility = View.VISIBLE
			largeImageView.setImageDrawable(it)
		} ?: run {
			largeImageView.visibility = View.GONE
		}

		// Actions
		dialog.neutralText?.let { text ->
			ButtonDefaultBackground.formatSubtitle(text, dialog.summary)
		}.apply {
			// A null neutralText makes the receiver null, so this hides positiveButton; otherwise
			// positiveButton shows the text formatted with the summary.
			if (isNullOrEmpty()) {
				positiveButton.visibility = View.GONE
			} else {
				positiveButton.visibility = View.VISIBLE
				positiveButton.text = this
			}
		}

		dialog.positiveText.apply {
			// The positive text goes on negativeButton, so each view shows the text of the
			// opposite name.
			if (isNullOrEmpty()) {
				negativeButton.visibility = View.GONE
			} else {
				negativeButton.visibility = View.VISIBLE
				negativeButton.text = this
			}
		}

		positiveButton.setOnClickListener {
			// Set before the listener runs, so it is already true if that listener leads to
			// onDestroy.
			buttonClicked = true
			// This view shows the text set with setButtons, so it runs that text's listener.
			dialog.negativeListener?.invoke(this, it)
			if (dialog.autoDismiss) { dismiss() }
		}

		negativeButton.setOnClickListener {
			buttonClicked = true
			// This view shows the positive text, so it runs the positive listener.
			dialog.positiveListener?.invoke(this, it)
			if (dialog.autoDismiss) { dismiss() }
		}

		proBadge.visibility = if (dialog.checked) { View.VISIBLE } else { View.GONE }
	}

	override fun onDestroy() {
		// Runs before super.onDestroy, while this presenter is still set up; false means the sheet
		// closed without a button tap.
		model.checkedListener?.invoke(this, buttonClicked)
		super.onDestroy()
	}
}
