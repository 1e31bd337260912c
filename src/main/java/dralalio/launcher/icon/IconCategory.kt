/*
 * Holds one category's icons in the order added; null entries are kept.
 */
package dralalio.launcher.icon

class IconCategory(title: String) {
    val icons: ArrayList<IconResource?> = ArrayList<IconResource?>()

    fun addIcon(icon: IconResource?) {
        icons.add(icon)
    }
}
