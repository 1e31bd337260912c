package dralalio.launcher.ui

// TEMPORARY local stand-in until the dialogs helper lands the real one. NOT COMMITTED.
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogDestination

abstract class DialogHostActivity : AppCompatActivity() {
    lateinit var launcherContext: LauncherContext
    abstract val dialogHistory: DialogDestination
    abstract val container: ViewGroup
    open fun consumesBackPress(): Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        launcherContext = LauncherApplication.obtainAppComponent(this)
        super.onCreate(savedInstanceState)
    }
    final override fun onBackPressed() {
        if (consumesBackPress()) return
        super.onBackPressed()
    }
}
