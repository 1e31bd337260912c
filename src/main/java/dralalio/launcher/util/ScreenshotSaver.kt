/*
 * Captures a view to a PNG from the constructor. The bitmap is drawn synchronously, so the
 * constructor runs view.draw on the caller's thread; the write happens on the IO dispatcher inside
 * the given scope. The file name is fixed before the write starts, so file is set even when saving
 * later fails.
 */
package dralalio.launcher.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * Takes a screenshot of the view as soon as it is made: the view is drawn into a bitmap on the main
 * thread, then written as a PNG to the app's pictures folder, and a toast tells where. [file] is the PNG.
 */
class ScreenshotSaver(scope: CoroutineScope, private val activity: Activity, view: View) {

    val file: File

    init {
        // createBitmap rejects a width or height of 0, which a view that is not laid out has, so
        // each side is at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // getExternalFilesDir can return null when shared storage is unavailable; the internal
        // files directory is used then.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        file = File(dir, "screenshot_${System.currentTimeMillis()}.png")
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                try {
                    dir.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    true
                } catch (e: Exception) {
                    Timber.e(e)
                    false
                } finally {
                    // Recycled after compress on success and on failure alike; the bitmap is not
                    // used afterwards.
                    bitmap.recycle()
                }
            }
            // Runs after withContext returns, back in the scope's own context; a failed save shows
            // no toast.
            if (saved) Toast.makeText(activity, file.absolutePath, Toast.LENGTH_SHORT).show()
        }
    }
}
