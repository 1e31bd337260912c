/*
 * Adapts a SeekBar to one lambda. The lambda receives the progress with false while the user
 * drags, and the final progress with true when the touch ends.
 */
package app.purchase

import android.widget.SeekBar

fun setOnProgressChangeListener(seekBar: SeekBar, listener: (progress: Int, fromUser: Boolean) -> Unit) {
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Changes made in code are ignored, and the flag passed here is always false.
            if (fromUser) listener(progress, false)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            listener(seekBar.progress, true)
        }
    })
}
