/*
 * A screen of the shortcut preview type that does nothing itself. Attaching it shows a new
 * ShortcutPreviewScreen, built on the same host, through the screen manager.
 */
package dralalio.launcher.shortcut

import app.purchase.BaseScreen
import app.purchase.ScreenType
import dralalio.launcher.core.LauncherContext

/**
 * Settings › Features › Add shortcut: the launcher list's page for adding a shortcut. Shown, it hands
 * the list over to what can be added ([ShortcutPreviewScreen]: each app's shortcuts and shortcut
 * config activities), whose rows go on through [ShortcutManager.handleShortcutAction]: pinned, or
 * configured first ([ShortcutManager.startPinActivity], request 5402, stored in onActivityResult).
 */
class ShortcutHelper(host: LauncherContext) : BaseScreen(host, ScreenType.SHORTCUT_PREVIEW) {

    override fun attach() {
        manager.show(ShortcutPreviewScreen(host))
    }
}
