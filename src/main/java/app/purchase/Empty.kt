package app.purchase

/**
 * The empty base that [EmptyLauncherBase] opens to subclasses; it has no members of its own.
 */
internal open class Empty
