/*
 * Presents the quick-actions popup: binds the model's adapter to the list, limits the popup's
 * height and keeps it centered on the anchor, and shows a reply box with smart-reply buttons
 * whenever the model's selected notification is set. The send button replies to that notification,
 * and on destroy the observer is removed and any unsent text is handed to the actions manager as a
 * draft.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ElasticDialog
import dralalio.launcher.notification.NotificationReply
import dralalio.launcher.ui.MaxLayout

/**
 * The quick-actions popup at its anchor: the list of [ActionsDialogModel.actionsAdapter] and, while
 * a notification that takes replies is selected, the inline reply box.
 */
class ActionsDialogPresenter(host: DialogHost, model: ActionsDialogModel) :
    ElasticDialog<ActionsDialogModel>(host, model, R.layout.actions_dialog) {

    private val replyBox: View = contentView.findViewById(R.id.reply_box)
    private val replyText: EditText = contentView.findViewById(R.id.reply_edit_text)
    private val replyGroup: ViewGroup = contentView.findViewById(R.id.reply_group)
    /**
     * A null selection hides the box; the choice buttons are rebuilt on every change, so none from
     * an earlier notification stays.
     */
    private val replyObserver = Observer<NotificationReply?> { reply ->
        replyBox.visibility = if (reply != null) View.VISIBLE else View.GONE
        // The smart-reply choices: a tap puts the choice into the reply field.
        replyGroup.removeAllViews()
        reply?.texts?.forEach { choice ->
            replyGroup.addView(Button(replyGroup.context).apply {
                text = choice
                setOnClickListener {
                    replyText.requestFocus()
                    navigator.actionsManager.sendSmartReply(reply, choice)
                }
            })
        }
        replyGroup.visibility = if (replyGroup.childCount > 0) View.VISIBLE else View.GONE
    }

    init {
        rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = model.actionsAdapter
            layoutManager = LinearLayoutManager(context)
        }
        rootView.visibility = View.VISIBLE
        // The content is made visible, then capped at two cells high: with a 96 px cell it grows
        // to at most 192 px.
        contentView.visibility = View.VISIBLE
        (contentView as MaxLayout).maxHeight = navigator.itemListener.computeCellSize() * 2

        // A draft kept for this app (the model dropped any other) is put back.
        navigator.actionsManager.pendingReply?.let { replyText.setText(it.text) }
        // Observed with the host as lifecycle owner, which outlives this popup; hence the explicit
        // removal in onDestroy.
        model.selectedNotification.observe(host, replyObserver)
        contentView.findViewById<View>(R.id.reply_button_send).setOnClickListener {
            // Nothing is sent without a selected notification or with an empty field.
            val reply = model.selectedNotification.value ?: return@setOnClickListener
            val text = replyText.text.toString()
            if (text.isEmpty()) return@setOnClickListener
            // Sent, the text is no draft to keep.
            replyText.text.clear()
            reply.reply(navigator, text)
        }
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()
        // Runs on every layout pass, so a change in height centers the popup on the anchor's y
        // again.
        contentView.y = navigator.itemListener.computeCenteredTop(model.anchor.y, contentView.height).toFloat()
    }

    override fun bindView() {}

    override fun onDestroy() {
        model.selectedNotification.removeObserver(replyObserver)
        // A reply typed but not sent is kept, so the popup opened again for the app shows it.
        navigator.actionsManager.savePendingReply(model, replyText.text)
        super.onDestroy()
    }
}
