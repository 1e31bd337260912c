/*
 * Broadcasts launcher state to the Kustom wallpaper app as named variables, but only while its
 * tracker listener is pending. Marking the listener pending immediately pushes the current screen
 * state, and later calls push screen or media-player state on demand.
 */
package app.purchase

import android.content.Intent
import dralalio.launcher.core.LauncherContext

class KustomVarSender(launcher: LauncherContext) {
    private val context = launcher.context
    private val observer = launcher.appTracker
    private val variableSource = launcher.screenManager

    /**
     * Listener for the Kustom wallpaper app
     */
    private val kustomListener = object : AppTracker.AppListener("org.kustom.wallpaper") {
        override fun markPending() {
            super.markPending()
            sendScreenState()
        }
    }

    private fun createVarIntent(name: String) = Intent("org.kustom.action.SEND_VAR")
        .putExtra("org.kustom.action.EXT_NAME", "niagara-launcher")
        .putExtra("org.kustom.action.VAR_NAME", name)

    /**
     * Each send copies this template intent, so the value extra is never added to the shared
     * instance.
     */
    private val screenIntent = createVarIntent("screen")
    private val mediaPlayerIntent = createVarIntent("media-player")

    /**
     * Property order matters: the intents are built before the listener is registered here, and
     * its callback reads screenIntent.
     */
    init {
        observer.addListener(kustomListener)
    }

    fun sendMediaPlayerState(playing: Boolean) {
        if (!kustomListener.isPending) {
            return
        }
        context.sendBroadcast(
            Intent(mediaPlayerIntent)
                .putExtra("org.kustom.action.VAR_VALUE", playing)
        )
    }

    /**
     * Defaults to the current screen's type; null, meaning no current screen, is sent as -1, home
     * as 0, and unmatched types as 2.
     */
    fun sendScreenState(state: ScreenType? = variableSource.currentScreen()?.type) {
        if (!kustomListener.isPending) {
            return
        }
        context.sendBroadcast(
            Intent(screenIntent)
                .putExtra(
                    "org.kustom.action.VAR_VALUE",
                    when (state) {
                        null -> -1
                        ScreenType.HOME -> 0
                        ScreenState.ALL -> 1
                        else -> 2
                    }
                )
        )
    }

    companion object
}
