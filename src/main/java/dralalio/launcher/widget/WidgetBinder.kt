/*
 * Binding goes one of two ways: when bindAppWidgetIdIfAllowed succeeds the widget is added at
 * once; otherwise a BindResult listener is registered and the system bind activity is started for
 * the new id, and the listener finishes the job. In that second path BindResult either stores the
 * id through WidgetStore or deletes it from the host.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import app.purchase.ActivityResults
import dralalio.launcher.core.LauncherContext

/**
 * Puts a chosen widget on home: a new id of the launcher's widget host is bound to the widget's
 * provider, through the system's bind dialog when the launcher may not bind it by itself, and the
 * bound widget becomes the home widget ([WidgetStore.addWidget]).
 */
object WidgetBinder {
    /**
     * Passed when starting the bind activity and checked in BindResult, so results of other
     * requests are left alone.
     */
    private const val REQUEST_BIND = 5405

    fun showDialog(launcher: LauncherContext, info: AppWidgetProviderInfo) {
        val widgetId = launcher.appWidgetHost.allocateAppWidgetId()
        if (AppWidgetManager.getInstance(launcher.context).bindAppWidgetIdIfAllowed(widgetId, info.profile, info.provider, null)) {
            WidgetStore.addWidget(launcher, widgetId)
            return
        }
        // Registered before the activity is started, so its result cannot arrive with no listener
        // to take it.
        launcher.platform.addListener(BindResult(launcher, widgetId))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
        launcher.platform.observe { it.get()?.startActivityForResult(intent, REQUEST_BIND) }
    }

    /** The bind dialog's answer: the widget goes on home, or its unused id is given back. */
    private class BindResult(private val launcher: LauncherContext, private val widgetId: Int) :
        ActivityResults.ActivityResultListener {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // False leaves results of other requests to the other listeners.
            if (requestCode != REQUEST_BIND) return false
            // Removed after the loop over the listeners has finished, which it must not change.
            activity.window.decorView.post { launcher.platform.removeListener(this) }
            if (resultCode == Activity.RESULT_OK) {
                WidgetStore.addWidget(launcher, widgetId)
            } else {
                launcher.appWidgetHost.deleteAppWidgetId(widgetId)
            }
            return true
        }

        /**
         * Permission results are never taken.
         */
        override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false
    }
}
