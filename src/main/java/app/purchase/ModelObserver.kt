package app.purchase

/** Provides the cards of one or more [ChannelKind]s: whether one should show, and the card itself. */
interface ModelObserver {
    fun shouldShowTutorial(channelType: ChannelKind): Boolean = supports(channelType)
    fun createTutorialCard(data: Fingerprint.Data): Fingerprint = createOnboardingCard(CardViewModel.DialogHandle(data))

    /** The same two, as the onboarding cards name them: a provider overrides one name of each. */
    fun supports(feature: BillingFlag): Boolean = shouldShowTutorial(feature)
    fun createOnboardingCard(handle: CardViewModel.DialogHandle): Fingerprint = createTutorialCard(handle.data)
}
