/*
 * Boots the app the way the system would and dumps what the home screen shows. It resolves the
 * HOME activity through the package manager, drives it to visible and lets the main looper run. It
 * then prints every visible text and renders the decor view into a PNG. Native graphics mode is
 * what makes draw produce real pixels.
 */
package dralalio.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The launcher's start under Robolectric, as Android would do it: the application from the
 * manifest, then the HOME activity. Prints the texts on screen and saves the window as
 * target/start.png. Run with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        // Resolving the HOME filter, instead of naming a class, starts whichever activity declares
        // it; with none it prints a note and ends without failing.
        val info = app.packageManager.resolveActivity(home, 0)
        if (info == null) {
            println("No HOME activity in the build yet")
            return
        }
        val type = Class.forName(info.activityInfo.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, home).setup().visible().get()
        // The home page shows once the app list has loaded from the database off the main thread.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(20) }
        val root = activity.window.decorView
        println("Activity: ${type.name}")
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, so the activity must already be visible
        // and measured; a zero size would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are
        // skipped; a TextView with empty text prints its hint instead.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
