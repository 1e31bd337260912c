package app.purchase

/** Provides the cards of one or more [ChannelKind]s: whether one should show, and the card itself. */
interface ModelObserver {
    fun shouldShowTutorial(channelType: ChannelKind): Boolean
    fun createTutorialCard(data: Fingerprint.Data): Fingerprint
}
