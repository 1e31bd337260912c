/*
 * Shows a details dialog for one item, kept vertically centred on model.anchor.y, with an icon, an
 * editable name header, two lists fed by DetailsAdapter, and an info button and a restore button
 * that swap places. Construction wires the views and, if needed, loads the icon on Dispatchers.IO.
 * The first time the header gains focus, attachEditListeners fetches the item's default name and
 * from then on keeps the button pair in step with whether the text differs from it. onGlobalLayout
 * and onLayoutChanged recompute the position, and onGlobalLayout also starts the entrance
 * animation. onDestroy applies a pending rename only if editing ever began, then animates out and
 * waits for the dim animation to end before calling the base teardown.
 */
package app.purchase

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ElasticDialog
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsDialog(host: DialogHost, model: DetailsDialogModel) : ElasticDialog<DetailsDialogModel>(
    host, model, R.layout.details_dialog
) {

    private val iconView =
        contentView.findViewById<ImageView>(R.id.icon_image_view)
    private val headerText =
        contentView.findViewById<EditText>(R.id.header_text_view)
    private val infoButton =
        contentView.findViewById<View>(R.id.info_button)
    private val restoreButton =
        contentView.findViewById<View>(R.id.restore_button)

    private val item = model.item
    /**
     * Stays empty until the background lookup in attachEditListeners finishes, so until then any
     * non-empty header text counts as changed.
     */
    private var defaultName: String = ""
    /**
     * Makes attachEditListeners install its listeners and start the name lookup only once, however
     * often focus returns; onDestroy also reads it to tell whether editing ever began.
     */
    private var listenersAttached = false
    /**
     * The last state updateRestoreState acted on; it starts false, so the first call animates only
     * when the text differs from defaultName.
     */
    private var textChanged = false

    init {
        rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            // The two adapters share this dialog and model and differ only in their final flag.
            adapter = DetailsAdapter(navigator, this@DetailsDialog, model, false)
            layoutManager = LinearLayoutManager(context)
        }
        rootView.findViewById<RecyclerView>(R.id.recycler_view_2).apply {
            adapter = DetailsAdapter(navigator, this@DetailsDialog, model, true)
            layoutManager = LinearLayoutManager(context)
        }

        rootView.visibility = View.VISIBLE
        contentView.visibility = View.VISIBLE
        (contentView as MaxLayout).maxHeight = navigator.itemListener.computeCellSize()

        val isRenamable = item.isRenamable

        /* Icon */
        iconView.setImageDrawable(item.icon)
        // The drawable from item.icon is shown first; when the icon is not loaded yet, loadIcon
        // runs on Dispatchers.IO and its result replaces that drawable.
        if (!item.isIconLoaded) {
            host.launch {
                val drawable = withContext(Dispatchers.IO) {
                    item.loadIcon()
                }
                iconView.setImageDrawable(drawable)
            }
        }
        if (isRenamable) {
            iconView.setOnClickListener { onIconClick() }
        }

        /* Info button */
        infoButton.visibility = if (item is AppItem) View.VISIBLE else View.INVISIBLE
        // Only an AppItem gets a click handler, which passes the button's screen and margin rects
        // to showInfo.
        if (item is AppItem) {
            infoButton.setOnClickListener { view ->
                (item as AppItem).showInfo(navigator,
                    ViewUtils.getScreenRect(view),
                    ViewAnimations.AnimationHelper.getMarginRect(view))
            }
        }

        /* Keep the content aligned with the anchor */
        contentView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            (contentView as MaxLayout).y = navigator.itemListener.computeCenteredTop(model.anchor.y,
                (contentView as MaxLayout).height).toFloat()
        }

        headerText.also { text ->
            // The shown name is the item's title; its label is the lowercase form lists sort by.
            text.setText(item.title)
            text.typeface = navigator.textManager.typefaces.pick(true, true)
            // A non-renamable item's header can't take focus, so attachEditListeners never runs
            // and onDestroy never renames it.
            text.isClickable = isRenamable
            text.isFocusable = isRenamable
            text.setRawInputType(InputType.TYPE_CLASS_TEXT)
            // Any loss of focus, from Done, the restore button or elsewhere, hides the keyboard;
            // if peekDecorView returns null, nothing is hidden.
            text.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    attachEditListeners()
                } else {
                    val windowToken = host.dialogManager.window.peekDecorView()?.windowToken
                    if (windowToken != null) {
                        host.inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
            }
        }
    }

    private fun attachEditListeners() {
        if (listenersAttached) {
            return
        }
        listenersAttached = true

        headerText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateRestoreState()
            }
        })
        // Done clears focus, which reaches the focus listener and hides the keyboard; other
        // actions return false and are left to the default handling.
        headerText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                headerText.clearFocus()
                true
            } else {
                false
            }
        }

        restoreButton.setOnClickListener {
            headerText.setText(defaultName)
            headerText.clearFocus()
        }

        val currentItem = model.item
        // When the default name arrives it becomes the hint and the state is recomputed, because
        // text typed in the meantime was compared against the empty string.
        launch {
            val name = withContext(Dispatchers.IO) {
                ItemRenamer.defaultName(navigator, currentItem)
            }
            defaultName = name
            headerText.hint = defaultName
            updateRestoreState()
        }
    }

    private fun updateRestoreState() {
        // Example: with default "Camera", the header text "Camera" gives false and keeps the info
        // button; typing "Camera2" gives true and swaps in the restore button.
        val textChanged = headerText.text.toString() != defaultName
        if (this.textChanged == textChanged) {
            // No change
            return
        }
        this.textChanged = textChanged

        // Clickability switches at once, before the animations run, so a tap during a fade only
        // reaches the button being shown.
        if (textChanged) {
            infoButton.isClickable = false
            restoreButton.isClickable = true

            infoButton.animate()
                .alpha(0.0f)
                .setDuration(250L)
                .setInterpolator(ViewAnimations.exitInterpolator)
                .withEndAction {
                    // The restore button fades in only after the info fade ends, and turning to 0
                    // undoes the -360 rotation it gets when hidden.
                    restoreButton.animate()
                        .setDuration(300L)
                        .alpha(1.0f)
                        .rotation(0.0f)
                        .setInterpolator(ViewAnimations.enterInterpolator)

                }
        } else {
            infoButton.isClickable = true
            restoreButton.isClickable = false

            restoreButton.animate()
                .setDuration(250L)
                .alpha(0.0f)
                .rotation(-360.0f)
                .setInterpolator(ViewAnimations.exitInterpolator)
                .withEndAction {
                    infoButton.animate()
                        .alpha(1.0f)
                        .setInterpolator(ViewAnimations.enterInterpolator)
                }
        }
    }

    /**
     * Recaps the height at the cell size and recentres on the anchor; requestLayout makes the new
     * cap take effect.
     */
    override fun onLayoutChanged(layoutMetrics: ItemListener) {
        super.onLayoutChanged(layoutMetrics)

        (contentView as MaxLayout).maxHeight = navigator.itemListener.computeCellSize()
        (contentView as MaxLayout).y = navigator.itemListener.computeCenteredTop(model.anchor.y, (contentView as MaxLayout).height).toFloat()

        contentView.requestLayout()
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()

        val top = navigator.itemListener.computeCenteredTop(model.anchor.y, contentView.height)
        contentView.y = top.toFloat()

        // Starts the layout at 80% scale and fully transparent, pivoted at its horizontal centre
        // and the anchor's y, so animateIn grows it out from the anchor.
        elasticLayout?.also { layout ->
            layout.scaleX = 0.8f
            layout.scaleY = 0.8f
            layout.alpha = 0.0f
            layout.pivotX = layout.width / 2.0f
            layout.pivotY = model.anchor.y.toFloat()

            ViewAnimations.AnimationHelper.animateIn(layout)
        }
    }

    fun onDragCancelled() {}

    /**
     * The views are filled in init, so this override does nothing.
     */
    override fun bindView() {}

    private fun onIconClick() {
        // This uses the same "details_rename" event name as a rename committed in onDestroy.
        navigator.analytics.logEvent("details_rename")
        navigator.customIcons.showIconEditor(item)
    }

    override fun onDestroy() {
        // Only a header that was focused at least once can hold an edit, and text equal to
        // item.title skips the rename, so closing the dialog without changes touches nothing.
        if (listenersAttached) {
            val name = headerText.text.toString()
            if (name != item.title) {
                // An empty name or one equal to the hint stores no custom label
                ItemRenamer(navigator, item, name.takeIf { it.isNotEmpty() && it != headerText.hint })
                navigator.analytics.logEvent("details_rename")
            }
        }

        elasticLayout?.also { layout ->
            ViewAnimations.AnimationHelper.animateOut(layout)
        }
        // super.onDestroy runs only when the dim animation ends, so the dialog stays in place
        // while animateOut and the dimming play.
        getDimAnimator().withEndAction { super@DetailsDialog.onDestroy() }
    }
}
