/*
 * Builds one card row from a channel model, an icon and a text, binds it into a CardHolder and
 * routes its taps: the close button to onClose and then a channel update, any other view to the
 * card's action. Three constructors fill the same text, label and callback fields in different
 * ways.
 */
package app.purchase

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * A card of the home feed (a tip or a tutorial): an icon, a text and a close button. Closing it
 * runs [onClose] and then asks its channel again whether the card should still show.
 */
open class Fingerprint(
    private val data: ViewBindAction,
    @StringRes private val titleRes: Int,
    @DrawableRes private val iconRes: Int,
    private val type: HsiType = HsiType.INFO,
    private val onClose: ((Fingerprint, View) -> Unit)? = null,
    @StringRes private val action: Int = 0,
    onConfirm: ((Fingerprint, View) -> Unit)? = null
) : BaseItem(data.launcher, VIEW_TYPE, (32L shl 32) or data.model().kind().ordinal.toLong()) {

    /** What a card is made from: the app component and the card kind's model. */
    open class ViewBindAction(val launcher: LauncherContext, private val model: ChannelModel) {
        fun model(): ChannelModel = model
    }

    class Data(launcher: LauncherContext, model: ChannelModel) : ViewBindAction(launcher, model)

    private var text: CharSequence? = null
    // The card's action ([action] names it): a tap on the card runs it.
    private var onAction: ((Fingerprint, View) -> Unit)? = onConfirm

    /**
     * A prompt card (default launcher, update, changelog): its text is [titleResId], else the
     * action's text; a tap on the card runs [onAction].
     */
    constructor(
        handle: Data,
        @StringRes titleResId: Int = 0,
        @StringRes actionTextResId: Int = 0,
        actionTextValue: CharSequence? = null,
        @DrawableRes actionDrawableResId: Int,
        onAction: (Fingerprint, View) -> Unit
    ) : this(handle, if (titleResId != 0) titleResId else actionTextResId, actionDrawableResId) {
        // The given text is used only when neither resource is set; otherwise the primary
        // constructor already took the title resource, titleResId first.
        if (titleResId == 0 && actionTextResId == 0) text = actionTextValue
        this.onAction = onAction
    }

    /**
     * These initializers run within the primary constructor, before any secondary constructor
     * body, so the values set there are not overwritten.
     */
    private var label: String? = null
    private var onBind: ((Fingerprint, View) -> Unit)? = null

    /** A card that shows [content] as given, with [label] as its description; [onBind] runs as it is bound. */
    constructor(
        bindAction: ViewBindAction,
        content: CharSequence,
        label: String,
        onBind: (Fingerprint, View) -> Unit
    ) : this(bindAction, 0, 0) {
        text = content
        this.label = label
        this.onBind = onBind
    }

    fun channel(): ChannelKind = data.model().kind()

    override fun getType(): HsiType = type

    /** Cards of one type stand side by side, in the order of their kinds. */
    override val position: Int get() = channel().ordinal

    override fun bind(holder: ListItem) {
        if (holder !is CardHolder) return
        holder.icon.setImageResource(iconRes)
        // Text set by a secondary constructor wins over the title resource.
        if (text != null) holder.text.text = text else holder.text.setText(titleRes)
        // With no action resource the label is used, which only the content constructor sets;
        // otherwise it is null.
        holder.itemView.contentDescription = if (action != 0) context.getString(action) else label
        onBind?.invoke(this, holder.itemView)
    }

    override fun onClick(holder: ListItem, v: View) {
        // Any view but the close button runs the action, if one is set, and nothing else.
        if (v.id != R.id.button_close) return onAction?.invoke(this, v) ?: Unit
        onClose?.invoke(this, v)
        // Called even when onClose is null.
        launcher.channelManager.update(data.model())
    }

    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is Fingerprint && other.titleRes == titleRes && other.type == type

    /**
     * Hashes only itemId, which is (32 shl 32) or the kind's ordinal, e.g. ordinal 3 gives
     * 137438953475; cards of one kind share a hash, and equals separates them by title and type.
     */
    override fun hashCode(): Int = itemId.hashCode()

    override fun toString(): String = "Fingerprint(${channel()})"

    companion object {
        /**
         * Matches the branch in HomeAdapter.onCreateViewHolder that creates a CardHolder.
         */
        const val VIEW_TYPE = 6
    }
}

/** The row of a [Fingerprint] card. */
class CardHolder(view: View) : ListItem(view) {
    val icon: ImageView = view.findViewById(R.id.icon)
    val text: TextView = view.findViewById(R.id.text)
    /**
     * HomeAdapter gives this view its own click listener, so close taps reach onClick with this
     * id.
     */
    val close: View = view.findViewById(R.id.button_close)
}
