/*
 * Tracks which card kinds are showing in a map ordered by insertion, so each kind has at most one
 * card and channels() lists them in the order they appeared. Every request goes through
 * sendTutorial, which asks the provider whether to show and tells the single listener only when a
 * card appears or goes away.
 */
package app.purchase

/** A card kind that is showing, with the provider that builds its card. */
class ChannelModel(private val kind: ChannelKind, private val channel: ModelObserver) {
    fun kind(): ChannelKind = kind
    fun channel(): ModelObserver = channel
}

/** The home feed's side of the cards: told when a card kind starts or stops showing. */
interface TutorialProvider {
    fun onChannelAdded(model: ChannelModel)
    fun onChannelChanged(model: ChannelModel)
}

/**
 * Keeps which card kinds are showing. Providers ask for their card with [sendTutorial]; it shows
 * while the provider's [ModelObserver.shouldShowTutorial] holds, and goes once it no longer does.
 */
class ChannelManager {
    private val models = LinkedHashMap<ChannelKind, ChannelModel>()
    /**
     * When this is null, the map still changes but nobody is told about it.
     */
    private var listener: TutorialProvider? = null

    fun setListener(listener: TutorialProvider?) {
        this.listener = listener
    }

    /**
     * Returns a snapshot, so callers can iterate over it while cards are added or removed.
     */
    fun channels(): Collection<ChannelModel> = ArrayList(models.values)

    /**
     * If the card should show and none exists, it is added; if it should not show and one exists,
     * it is removed. If it should show and already exists, or should not show and does not exist,
     * nothing changes and the listener is not called.
     */
    fun sendTutorial(kind: ChannelKind, channel: ModelObserver) {
        val show = channel.shouldShowTutorial(kind)
        val existing = models[kind]
        if (show && existing == null) {
            val model = ChannelModel(kind, channel)
            models[kind] = model
            listener?.onChannelAdded(model)
        } else if (!show && existing != null) {
            models.remove(kind)
            // The listener gets the removed model itself; a later re-add puts the kind at the end
            // of channels().
            listener?.onChannelChanged(existing)
        }
    }

    /**
     * [sendTutorial] as the onboarding cards ask for it, posted: they may ask while the home list
     * lays out, when the list may not take a new card.
     */
    fun showDialog(kind: ChannelKind, channel: ModelObserver) {
        // The post always runs later on the main thread, whatever thread called this.
        android.os.Handler(android.os.Looper.getMainLooper()).post { sendTutorial(kind, channel) }
    }

    /** [sendTutorial] as the item model calls it: registering again while the card shows changes nothing. */
    fun register(channel: ChannelKind, listener: ModelObserver) = sendTutorial(channel, listener)

    /** Checks again whether the card of [model] should still show. */
    fun update(model: ChannelModel) = sendTutorial(model.kind(), model.channel())
}
