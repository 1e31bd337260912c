package dralalio.launcher.icon

/**
 * An icon pack the user can choose: its package (or one of the launcher's own entries `~none~`,
 * `~dots~`, `~reset~`) and the label shown for it.
 */
data class IconPackInfo(val packageName: String, val label: String) {
    /** The launcher's own dots pack is a Pro feature; installed packs are free to use. */
    fun loadStarted(): Boolean = packageName == DotsIconPack.DOTS
}
