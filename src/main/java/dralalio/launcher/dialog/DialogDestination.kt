/*
 * Four dialog destinations; ApplyIconPackActivity sets its dialogHistory to NONE.
 */
package dralalio.launcher.dialog

enum class DialogDestination {
    HOME,
    SETTINGS,
    PRO,
    NONE,
}
