package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import android.view.animation.Interpolator
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.dialog.SimpleSheetDialog
import dralalio.launcher.util.ViewAnimations
import app.purchase.Item
import shared.awaitEnd as awaitAnimatorEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FontManager(private val settings: FontSettings) {
    // The font promotion dialog's header types its texts in the Josefin Sans face,
    // and its click reloads the fonts, as DialogResultListener does, through the font settings.
    private fun getJosefinSansOf(manager: FontManager): Typeface? = manager.settings.getJosefinSans()

    private fun loadFontsAsync(presenter: DialogPresenter<*>) = settings.loadFontsAsync(presenter)

    /**
     * Holds the presenter that the header click passes on to the font settings when it reloads
     * fonts.
     */
    inner class FontNiagaraDialog(private val fonts: DialogPresenter<*>) {

        inner class HeaderClickAction : Function2<SimpleSheetDialog, View, Unit> {
            override fun invoke(header: SimpleSheetDialog, view: View) {
                loadFontsAsync(fonts)
            }
        }

        inner class HeaderSetupAction : Function2<SimpleSheetDialog, View, Unit> {
            override fun invoke(header: SimpleSheetDialog, view: View) {
                // The view passed in must contain a TextView with id header_text_view, or the
                // typeface assignment below fails on a null label.
                val label = view.findViewById<TextView>(R.id.header_text_view)
                val interpolator = ViewAnimations.enterInterpolator

                label.typeface = getJosefinSansOf(this@FontManager)
                // The label starts invisible, so nothing shows until the first fade-in of the
                // loop.
                label.alpha = 0.0f

                // The typing loop runs in the dialog's own coroutine scope and never returns on
                // its own; it stops only when that scope is cancelled at a suspension point.
                header.launch {
                    TypewriterCoroutine(header, label, interpolator)()
                }
            }

            inner class TypewriterCoroutine(
                private val dialog: SimpleSheetDialog,
                private val label: TextView,
                private val interpolator: Interpolator
            ) {
                suspend operator fun invoke() {
                    val texts = mutableListOf<String>()
                    texts.add(dialog.navigator.context.getString(R.string.app_name_untranslated))

                    // Item labels are loaded off the main thread and appended after the app name,
                    // so the app name is always shown first.
                    texts.addAll(withContext(Dispatchers.IO) { loadItems() }.map { it.label })

                    var index = 0
                    while (true) {
                        delay(600)

                        // The 300 ms fade-in is not awaited, so typing starts while the label is
                        // still fading in.
                        ViewAnimations.fadeIn(label).setDuration(300)

                        // The list always holds at least the app name, so the modulo never divides
                        // by zero; with three texts, index 0, 1, 2, 3 picks texts 0, 1, 2, 0.
                        val string = texts[index++ % texts.size]
                        // For "abc" this runs j = 0 to 3, showing "l", "al", "abl", then "abc".
                        for (j in 0 .. string.length) {
                            val k = j.toFloat() / string.length
                            // Each step waits 60 ms scaled by the interpolated fraction, so k =
                            // 1/3, 2/3, 1 sets how the pause grows as typing goes on.
                            delay((60 * interpolator.getInterpolation(k)).toLong())

                            // a trailing "l" stands in for the typing cursor until the text is complete
                            val l = string.substring(0, j) + if (j != string.length) "l" else ""
                            label.text = l
                        }

                        delay(1200)

                        val animate = ViewAnimations.fadeOut(label)

                        // Waiting for the fade-out to finish keeps the text from vanishing while
                        // it is still visible.
                        animate.awaitAnimatorEnd()

                        // The label is cleared so the next cycle types onto an empty label.
                        label.text = ""
                    }
                }

                private suspend fun loadItems(): List<Item> {
                    return listOf()
                }
            }
        }
    }
}
