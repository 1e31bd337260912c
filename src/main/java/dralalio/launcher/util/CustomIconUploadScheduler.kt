/*
 * Posts the pending custom icon choices as a JSON array to the server address kept in preferences,
 * then marks them applied. enqueue checks the daily throttle and the address on the calling
 * thread. The database reads, the request and the bookkeeping run in the launcher's scope on the
 * IO dispatcher. The last-upload time is written only after a successful answer, so a failed or
 * skipped attempt never starts a new day's wait.
 */
package dralalio.launcher.util

import android.content.Context
import androidx.core.content.edit
import app.purchase.LauncherUtils
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Sends the custom icons chosen for apps and not sent yet (CustomIconDao.getCustomIconItems) to the icon
 * server, whose address the setting [KEY_SERVER_URL] holds: each app's component, the icon pack and its
 * drawable, and the pack the launcher uses. Icons the server took are marked sent. At most once a day,
 * unless asked for now ("/uploadicons"); without a server address nothing is sent.
 */
class CustomIconUploadScheduler {

    fun enqueue(context: Context, now: Boolean) {
        val launcher = LauncherApplication.obtainAppComponent(context)
        val time = System.currentTimeMillis()
        // Without now, a call within DAY ms of the last success returns. For example, a last
        // upload 10,000,000 ms ago is under 86,400,000, so nothing runs.
        if (!now && time - launcher.prefs.getLong(KEY_LAST_UPLOAD, 0L) < DAY) return
        // A missing or unparsable address ends the call here, before any work is launched.
        val url = launcher.prefs.getString(KEY_SERVER_URL, null)?.toHttpUrlOrNull() ?: return
        launcher.launch(Dispatchers.IO) {
            val dao = launcher.database.customIconDao()
            val icons = dao.getCustomIconItems()
            val body = JSONArray()
            for (icon in icons) {
                // One app lookup per icon gives the component string, written as package/class.
                val app = launcher.database.appDao().findEntry(icon.itemId)
                body.put(JSONObject().put("component", "${app.packageName}/${app.className}")
                    .put("iconPack", icon.iconPackPackageName).put("icon", icon.iconResourceName)
                    .put("launcherIconPack", icon.launcherIconPackPackageName))
            }
            val request = Request.Builder().url(url)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            try {
                OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    // This runs only on a 2xx answer, and only for the icons read before the
                    // request. Icons chosen meanwhile stay pending for the next upload.
                    icons.forEach { dao.markApplied(it.itemId, it.launcherIconPackPackageName) }
                    // Stores the time taken before the request, so the day counts from when the
                    // attempt began.
                    launcher.prefs.edit { putLong(KEY_LAST_UPLOAD, time) }
                }
            } catch (e: IOException) {
                // A network failure leaves the icons pending and the time unchanged, so the next
                // call tries again. Exceptions other than IOException are not caught here.
                LauncherUtils.logException(e, "Sending the custom icons failed")
            }
        }
    }

    companion object {
        /**
         * Public key; while it is unset, enqueue never uploads.
         */
        const val KEY_SERVER_URL = "dralalio.launcher.key.ICON_UPLOAD_URL"
        private const val KEY_LAST_UPLOAD = "dralalio.launcher.key.ICON_UPLOAD_TIME"
        private const val DAY = 24 * 60 * 60 * 1000L

        val instance = CustomIconUploadScheduler()
    }
}
