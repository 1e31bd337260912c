/*
 * Asks the user to confirm applying the icon pack whose package name arrives in the "packageName"
 * intent extra. onCreate checks for the extra and for the package's ApplicationInfo, finishing
 * with an error if either is missing, then themes the activity and builds the confirmation layout.
 * The label and icon load off the main thread, and only once they arrive is the positive button
 * wired to set the pack, go home with an animation and finish. Tapping the scrim or the negative
 * button just finishes.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import app.purchase.ErrorHandler
import dralalio.launcher.util.ViewAnimations.fadeIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyIconPackActivity : ImmersiveLauncherActivity() {

    override val dialogHistory = DialogDestination.NONE

    override val extraUiFlags get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    /**
     * Reading this property always throws NotImplementedError.
     */
    override val container: ViewGroup
        get()= throw NotImplementedError()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val packageName = intent.getStringExtra("packageName") ?: return finishWithError()

        val applicationInfo = LauncherUtil.getApplicationInfoOrNull(packageManager, packageName)
            ?: return finishWithError()

        // The theme is set before setContentView so the inflated views pick up its attributes.
        setTheme(launcherContext.themeManager().themeResId())

        setContentView(R.layout.add_item_activity_shortcut)

        val scrim = findViewById<View>(R.id.scrim)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val buttonPositive = findViewById<TextView>(R.id.button_positive)
        findViewById<TextView>(R.id.button_negative).setOnClickListener { finish() }

        headerTextView.text = getString(R.string.icon_pack_apply)

        scrim.setOnClickListener { finish() }

        fadeIn(scrim).setStartDelay(300L).start()

        this@ApplyIconPackActivity.launch {
            // Label and icon are loaded together on Dispatchers.IO and destructured from the
            // returned Pair.
            val (label, icon) = withContext(Dispatchers.IO) {
                applicationInfo.loadLabel(packageManager) to applicationInfo.loadIcon(packageManager)
            }

            iconImageView.setImageDrawable(icon)
            contentTextView.text = label

            buttonPositive.setOnClickListener {
                // The loaded label's text becomes the IconPackInfo's name, alongside the package
                // name.
                launcherContext.iconManager.setIconPack(launcherContext, IconPackInfo(packageName, label.toString()))

                LauncherUtil.startHomeWithAnimation(this@ApplyIconPackActivity)
                finish()
            }
        }
    }

    private fun finishWithError() {
        ErrorHandler.showUnknownError(this)
        finish()
    }
}
