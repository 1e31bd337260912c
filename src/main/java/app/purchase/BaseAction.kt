package app.purchase

/** The base of the placeholder actions ([PlaceholderAction]); it declares nothing itself. */
abstract class BaseAction
