/*
 * Holds one component name, read from HomeComponent once, when the object is first used.
 */
package app.purchase

import android.content.ComponentName

/**
 * The app whose home row the Look page ([LookSettingsFragment]) draws as its preview: the
 * launcher's own home activity, which the app list holds on every install.
 */
object PreviewApp {
    val componentName: ComponentName = HomeComponent.homeComponent
}
