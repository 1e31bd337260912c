package app.purchase

/** Provides the cards of one or more [ChannelKind]s: whether one should show, and the card itself. */
interface ModelObserver {
    fun shouldShowTutorial(channelType: ChannelKind): Boolean = acceptsChannel(channelType)
    fun createTutorialCard(data: Fingerprint.Data): Fingerprint = fingerprint(data)

    /** The same two under the names the item model gives them; a provider writes one pair. */
    fun acceptsChannel(channel: ChannelKind): Boolean = shouldShowTutorial(channel)
    fun fingerprint(bindAction: Fingerprint.ViewBindAction): Fingerprint =
        createTutorialCard(Fingerprint.Data(bindAction.launcher, bindAction.model()))
}
