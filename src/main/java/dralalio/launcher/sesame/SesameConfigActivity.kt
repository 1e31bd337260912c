/*
 * Opens the home screen with an animation and finishes at once, so this activity shows no screen
 * of its own.
 */
package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle

import dralalio.launcher.util.LauncherUtil

class SesameConfigActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherUtil.startHomeWithAnimation(this)
        finish()
    }
}
