/*
 * Shows every stored post as plain text in a scrolling TextView. The query runs on the IO
 * dispatcher in the app component's scope, and the joined text is set once it returns.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The news stream (HomeCommand.LAUNCH_STREAM): the posts kept in the database (table Post), newest
 * first, each title over its text.
 */
class NiagaraStreamActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val posts = TextView(this)
        setContentView(ScrollView(this).apply { addView(posts) })
        val launcher = LauncherApplication.obtainAppComponent(this)
        launcher.launch {
            val text = withContext(Dispatchers.IO) {
                // Posts are joined with a blank line, each title over its content, and a null
                // content becomes empty: posts (A, x) and (B, null) become A, newline, x, a blank
                // line, then B and a newline.
                launcher.database.query("SELECT title, content FROM Post ORDER BY timestamp DESC", null).use { cursor ->
                    generateSequence { if (cursor.moveToNext()) cursor.getString(0) + "\n" + (cursor.getString(1) ?: "") else null }
                        .joinToString("\n\n")
                }
            }
            // With no rows the joined text is empty, and the stream_empty string shows instead.
            posts.text = text.ifEmpty { getString(R.string.stream_empty) }
        }
    }
}
