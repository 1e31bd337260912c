/*
 * Lists three icon override states; no behaviour is attached to them here.
 */
package dralalio.launcher.scrollbar

enum class IconOverride {
    IDLE,
    BLOCKED_SCROLL,
    SCROLLED
}
