// Stand-in for the Sesame bridge library (see SesameFrontend.kt): one shortcut Sesame holds.
package ninja.sesame.lib.bridge.v1

import android.net.Uri

class SesameShortcut(
    @JvmField val id: String?,
    @JvmField val type: String,
    @JvmField val plainLabel: String,
    @JvmField val packageName: String?,
    @JvmField val componentName: String?,
    @JvmField val iconUri: Uri?,
    @JvmField val actions: List<ShortcutAction>,
)
