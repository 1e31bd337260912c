package app.purchase

/**
 * Open subclass of Empty that adds no members of its own.
 */
internal open class EmptyLauncherBase : Empty()
