/*
 * Holds a fixed ComponentName pointing at the launcher's HomeActivity class.
 */
package app.purchase

import android.content.ComponentName

object HomeComponent {
    val homeComponent: ComponentName = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}
