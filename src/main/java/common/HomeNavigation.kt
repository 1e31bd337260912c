/*
 * Inserts a smart-reply text into the home window's input. It uses the focused EditText first,
 * then the search view's inner text field, and otherwise does nothing. The text replaces the
 * current selection, then the field takes focus and the keyboard shows.
 */
package common

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.ui.HomeActivity

/**
 * Moves text into the home window's input: a smart reply goes into the field that has focus, or into the
 * search field when none has.
 */
class HomeNavigation(private val launcher: LauncherContext, private val activity: HomeActivity) {

    fun insertSmartReply(text: CharSequence) {
        val field = activity.window.decorView.findFocus() as? EditText
            ?: activity.findViewById<View>(R.id.toolbar_search_view)
                ?.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            ?: return
        // Selection ends may come in reverse order, or as -1 when there is no selection. For
        // example, start 5 and end 2 give replace(2, 5), while -1 and -1 insert at position 0.
        val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        field.text.replace(start, end, text)
        field.requestFocus()
        launcher.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(field, 0)
    }
}
