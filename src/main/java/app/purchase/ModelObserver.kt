/*
 * Declares card providers whose six defaults forward to each other in two rings, so an
 * implementation must override at least one method in each ring.
 */
package app.purchase

/** Provides the cards of one or more [ChannelKind]s: whether one should show, and the card itself. */
interface ModelObserver {
    fun shouldShowTutorial(channelType: ChannelKind): Boolean = acceptsChannel(channelType)
    fun createTutorialCard(data: Fingerprint.Data): Fingerprint = fingerprint(data)

    /**
     * The same two under the names the item model and the onboarding cards give them: each name
     * hands on to the next, so a provider overrides one name of each.
     */
    fun acceptsChannel(channel: ChannelKind): Boolean = supports(channel)
    /**
     * A bind action that is not already Data is rebuilt as Data from its launcher and model before
     * it is wrapped in a dialog handle.
     */
    fun fingerprint(bindAction: Fingerprint.ViewBindAction): Fingerprint = createOnboardingCard(CardViewModel.DialogHandle(
        bindAction as? Fingerprint.Data ?: Fingerprint.Data(bindAction.launcher, bindAction.model())))
    fun supports(feature: BillingFlag): Boolean = shouldShowTutorial(feature)
    fun createOnboardingCard(handle: CardViewModel.DialogHandle): Fingerprint = createTutorialCard(handle.data)
}
