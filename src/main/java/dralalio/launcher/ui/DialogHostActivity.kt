/*
 * Hosts dialogs for launcher screens. onCreate fetches the shared LauncherContext and registers
 * the activity with its dialog manager and platform. Later callbacks forward back presses,
 * permission results and activity results to them. Every override reads launcherContext, so
 * onCreate must run before any of them.
 */
package dralalio.launcher.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.util.LauncherUtil
import java.util.Arrays

abstract class DialogHostActivity : BaseActivity(), DialogHost {

    /**
     * Set in onCreate before super.onCreate; as with any lateinit, reading it before that
     * assignment throws.
     */
    override lateinit var launcherContext: LauncherContext

    override val dialogManager: AppCompatActivity
        get() = this

    /**
     * The lookup sits in a lambda so it is not run while fields initialise, before the activity
     * has a base context.
     */
    private val inputMethodManagerLazy = LauncherUtil.lazyOf {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    override val inputMethodManager: InputMethodManager
        get() = inputMethodManagerLazy.value

    private var currentDialog: DialogPresenter<out DialogModel>? = null
    override var presenter: DialogPresenter<out DialogModel>?
        get() = currentDialog
        set(value) {
            currentDialog = value
        }

    /**
     * Subclass hook, asked only after the dialog manager declines a back press; returning true
     * swallows the press.
     */
    open fun consumesBackPress(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        launcherContext = LauncherApplication.obtainAppComponent(this)
        super.onCreate(savedInstanceState)
        launcherContext.dialogManager.observeOwner(this)
        launcherContext.platform.observeWeak(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The active presenter, if any, is torn down after the activity's own teardown.
        presenter?.onDestroy()
    }

    final override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result is ignored. A result may repeat one permission, so [CAMERA, CAMERA]
        // passes, but two different permissions make require throw IllegalArgumentException.
        if (permissions.isEmpty()) return
        require(permissions.distinct().size == 1) {
            "More than one permission in result: " +
                    "${Arrays.toString(permissions)} - ${Arrays.toString(grantResults)}"
        }
        // Only the first grant result counts, and an empty grant array is treated as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        launcherContext.platform
            .onRequestResult(this, requestCode, permissions.first(), granted)
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        launcherContext.platform
            .onActivityResult(this, requestCode, resultCode, data)
    }

    final override fun onBackPressed() {
        if (launcherContext.dialogManager.dismissCurrent()) return
        if (consumesBackPress()) return
        super.onBackPressed()
    }

    fun restart() {
        val options = ActivityOptions
            .makeCustomAnimation(this, R.anim.dummy_fade_in, R.anim.fade_out_from_top)
            .toBundle()
        // Starts a fresh instance of the same concrete class in a cleared task, then finishes this
        // one, so the screen is rebuilt from onCreate.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent, options)
        finish()
    }

}
