package dralalio.launcher.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import org.robolectric.Shadows.shadowOf

/** The texts that the home toolbar shows itself, beside its search field. */
fun toolbarTexts(home: HomeActivity): List<String> = home.findViewById<ViewGroup>(R.id.toolbar).let { bar ->
    shadowOf(Looper.getMainLooper()).idle()
    (0 until bar.childCount).map { bar.getChildAt(it) }.filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
}
