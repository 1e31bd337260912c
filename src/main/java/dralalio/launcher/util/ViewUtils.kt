package dralalio.launcher.util

import android.view.View

object ViewUtils {
    @JvmStatic
    fun setViewHeight(view: View, height: Int) {
        val params = view.layoutParams
        if (params == null) {
            view.minimumHeight = height
            return
        }
        params.height = height
        view.layoutParams = params
    }
}
