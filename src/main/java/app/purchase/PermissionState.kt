/*
 * Lists three permission outcomes, from granted to permanently denied.
 */
package app.purchase

enum class PermissionState {
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER
}
