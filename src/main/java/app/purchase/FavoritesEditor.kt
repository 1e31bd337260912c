/*
 * Each call to open builds a new AddToFavoritesAction, with null as its second argument, and hands
 * it to the screen manager.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

/**
 * The favorites editor of the details popup: the favorites picker ([AddToFavoritesAction]) shown in
 * the launcher list without the setup wizard, starting from the stored favorites.
 */
class FavoritesEditor(private val launcher: LauncherContext) {

    fun open() {
        launcher.screenManager.show(AddToFavoritesAction(launcher, null))
    }
}
