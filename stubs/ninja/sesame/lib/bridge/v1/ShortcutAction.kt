// Stand-in for the Sesame bridge library (see SesameFrontend.kt): one action of a Sesame shortcut
// (open, call, sms, email) with the intent that runs it.
package ninja.sesame.lib.bridge.v1

import android.content.Intent

class ShortcutAction(
    @JvmField val id: String,
    @JvmField val category: String,
    @JvmField val label: String?,
    @JvmField val intent: Intent,
)
