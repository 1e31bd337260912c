/*
 * Hiding is asynchronous, so the callback waits for the hidden state instead of running right
 * after the request.
 */
package extensions

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Hides the sheet and calls [callback] once it reports hidden; a sheet that is hidden already
 * (for example one that never settled) calls it at once.
 */
fun addHiddenCallback(behavior: BottomSheetBehavior<View>, callback: () -> Unit) {
    // An already hidden sheet gets no state change, so waiting would never call back.
    if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
        callback()
        return
    }
    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Removed first, so the callback runs once even if the sheet is hidden again
                // later.
                behavior.removeBottomSheetCallback(this)
                callback()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    })
    // Set before the state change, since a sheet that is not hideable does not take the hidden
    // state.
    behavior.isHideable = true
    behavior.state = BottomSheetBehavior.STATE_HIDDEN
}
