package dralalio.launcher.util

import android.app.ActivityOptions
import android.os.Bundle
import android.view.View

object ViewAnimations {
    /** Options that open an activity growing out of [view]; null without a laid-out view. */
    fun makeLaunchOptions(view: View?): Bundle? {
        if (view == null || view.width == 0 || view.height == 0) return null
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
    }
}
