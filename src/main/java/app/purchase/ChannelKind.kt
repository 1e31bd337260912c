/*
 * Lists the card kinds; ChannelManager keys its cards by these, so each kind shows at most one
 * card.
 */
package app.purchase

/** The kinds of cards (tips, tutorials, prompts) that can appear in the home feed. */
enum class ChannelKind {
    MOST_USED_EXPLANATION,
    MEDIA_EXPLANATION,
    GRANT_CALENDAR_PERMISSION,
    ENTER_LOCATION,
    DEFAULT_LAUNCHER,
    UPDATE_LAUNCHER,
    CHANGELOG,
    CHANNEL_VERSION,
    SESAME_PRO_PROMOTION,
    SESAME_PERMISSION_PROMPT,
    PRO_ONBOARDING_CALENDAR
}
