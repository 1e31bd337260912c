package dralalio.launcher.icon

sealed class IconSet {
    abstract val title: String?
}
