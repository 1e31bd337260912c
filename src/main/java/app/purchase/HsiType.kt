/*
 * The sort follows declaration order, so moving a constant moves its rows; NONE, declared last,
 * sorts after every other kind.
 */
package app.purchase

/**
 * Kinds of home feed rows. The feed is sorted by this order: top padding, the clock, the pinned
 * widget (the clock follows it when the two are swapped), the media player, cards, then apps.
 */
enum class HsiType {
    PADDING_TOP,
    CLOCK,
    WIDGET,
    PINNED,
    CLOCK_SECONDARY,
    MUSIC_PLAYER,
    MUSIC,
    INFO,
    MOST_USED_INFO,
    FAVORITES,
    MOST_USED,
    RECENTLY_USED,
    NONE
}
