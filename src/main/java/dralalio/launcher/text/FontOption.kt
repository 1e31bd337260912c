package dralalio.launcher.text

import java.io.File

/** An entry of the font dialog: one of the font types, or an imported font file. */
sealed class FontOption

/** An imported font file in the fonts folder; choosing it makes it the custom font. */
data class DialogModel(val file: File) : FontOption()
