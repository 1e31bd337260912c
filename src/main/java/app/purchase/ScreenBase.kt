package app.purchase

/** The base of the placeholder screens ([PlaceholderScreen]); it declares nothing itself. */
abstract class ScreenBase
