/*
 * Keeps the launcher's font choice: it reads a font type and a custom font file name from
 * SharedPreferences, builds a FontSet of five typefaces from them, and gives views one face chosen
 * by boldness and a custom-element flag. Custom fonts come from a document picker. They are copied
 * into an app-private fonts folder and checked by loading them, and the folder is kept within
 * count and size limits by deleting the least recently modified files. Each preference change is
 * followed by refreshTypefaces, which either restarts the app or rebuilds the typefaces and
 * recreates the home screen. Construction first migrates a legacy single font file, then builds
 * the typefaces, and only then registers for activity results.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import app.purchase.ActivityResults
import app.purchase.ErrorHandler
import app.purchase.FontResources
import app.purchase.FontStorage
import app.purchase.LauncherUtils
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.savesystem.PreferenceKeys
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.StringUtils
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FontSettings(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val storage: FontStorage,
    private val host: ActivityResults
) : ActivityResults.ActivityResultListener {

    /**
     * Assigned in init before any other member can read it, and replaced whole on each reload;
     * loadFontsAsync also assigns it from a coroutine.
     */
    lateinit var typefaces: FontSet

    /**
     * Migration must run first, so a legacy font is already moved into the fonts folder and into
     * preferences when the first FontSet is built.
     */
    init {
        migrateLegacyFont()
        reloadTypefaces()
        host.addListener(this)
    }

    /**
     * Holds five faces in fixed slots; pick chooses among four of them, and the light face is read
     * only through getLight.
     */
    class FontSet(
        private val regular: Typeface?,
        private val semiBold: Typeface?,
        private val hybrid: Typeface?,
        private val bold: Typeface?,
        private val light: Typeface?
    ) {
        fun getLight(): Typeface? = light

        /**
         * The custom-element flag is checked before boldness: pick(true, false) gives hybrid,
         * pick(true, true) gives bold, and pick(false, true) gives semiBold.
         */
        fun pick(isCustomElement: Boolean, bold: Boolean): Typeface? = when {
            isCustomElement && bold -> this.bold
            isCustomElement -> hybrid
            bold -> semiBold
            else -> regular
        }
    }

    class FileInfo(val name: String?, val size: Long)

    /**
     * Built anew on each read, so the parent check in touchFontFile compares File objects by path.
     */
    private val fontsDir: File get() = File(context.filesDir, "fonts")

    /**
     * Null or blank names give an empty label; otherwise only the text after the last dot is
     * dropped, so "my.font.ttf" is formatted from "my.font".
     */
    private fun toFontLabel(name: String?): String =
        if (name.isNullOrBlank()) "" else StringUtils.formatName(stripExtension(name), true).toString()

    private fun stripExtension(name: String): String = name.substringBeforeLast(".")

    private fun reloadTypefaces() {
        typefaces = buildTypefaces()
    }

    /**
     * The custom branch is used only when type 1 is stored, storage is available, a file name is
     * saved and that file loads. Otherwise control falls through to the when below, where type 1
     * lands in the else branch with the Work Sans set.
     */
    private fun buildTypefaces(): FontSet {
        val fontType = getFontType()

        if (fontType == 1 && storage.status.isAvailable) {
            val fileName = getCustomFontFileName()
            if (fileName != null) {
                val type = loadTypefaceFile(File(fontsDir, fileName))
                val bold = Typeface.create(type, Typeface.BOLD)
                if (type != null) {
                    // In hybrid mode the regular slot gets Work Sans, so plain text that is
                    // neither bold nor custom keeps the bundled face while every other slot uses
                    // the custom file.
                    val hybrid = if (isHybridMode()) loadWorkSans() else type
                    return FontSet(hybrid, type, type, bold, type)
                }
            }
        }

        // Type 0 uses the platform default for three slots, with the system medium and light
        // families for bold and light. Type 3 uses Josefin Sans faces throughout. Any other value,
        // 2 included, uses Work Sans for regular and light, Work Sans Medium for semi-bold and
        // Josefin Sans for the custom slots.
        return when (fontType) {
            0 -> {
                val type = getSystemTypeface()
                FontSet(
                    type, type, type,
                    Typeface.create("sans-serif-medium", Typeface.NORMAL),
                    Typeface.create("sans-serif-light", Typeface.NORMAL)
                )
            }
            3 -> FontSet(
                loadWorkSans(), loadJosefinSans(), loadJosefinSans(), loadJosefinSansBold(), loadJosefinSansRegular()
            )
            else -> FontSet(
                loadWorkSans(), loadWorkSansMedium(), loadJosefinSans(), loadJosefinSansBold(), loadWorkSans()
            )
        }
    }

    /**
     * Unlike buildTypefaces, an unknown type here throws SwitchCaseException instead of falling
     * back to a default set.
     */
    fun getFontDisplayName(): String {
        return when (getFontType()) {
            0 -> context.getString(R.string.font_name_system)
            1 -> {
                val fileName = getCustomFontFileName()
                if (fileName.isNullOrEmpty()) context.getString(R.string.font_name_fallback)
                else toFontLabel(fileName)
            }
            2 -> context.getString(R.string.font_name_default_v2)
            3 -> context.getString(R.string.font_family_niagara_pro)
            else -> throw SwitchCaseException(getFontType())
        }
    }

    /**
     * The attribute at index 0 of attrs marks a custom element. Boldness is taken from the default
     * typeface, and a null default counts as not bold.
     */
    fun resolveTypeface(default: Typeface?, attrs: TypedArray? = null): Typeface? {
        val isCustomElement = attrs?.getBoolean(0, false) ?: false
        val isBold = default?.isBold ?: false
        return typefaces.pick(isCustomElement, isBold)
    }

    fun showFontSettings(launcherContext: LauncherContext) {
        launcherContext.launch {
            showFontDialog(launcherContext)
        }
    }

    /**
     * The fonts folder is listed fresh on each call, so reopening after a delete or a hybrid
     * toggle shows the current files; a missing folder gives an empty list.
     */
    private fun showFontDialog(launcherContext: LauncherContext) {
        launcherContext.dialogManager.replaceDialog(FontSelectionDialog(launcherContext) { builder ->
            populateFontList(builder, launcherContext, fontsDir.listFiles()?.toList().orEmpty())
        })
    }

    private fun showFontOptions(launcherContext: LauncherContext) {
        launcherContext.dialogManager.replaceDialog(SelectionDialog<FontOption>(launcherContext) { builder ->
            builder.setTitleRes(R.string.font_add_custom_font)
            // Any MIME type is offered; a picked file is judged later only by whether Typeface can
            // load it. Request code 5404 is the one matched in onActivityResult.
            builder.positiveButton(R.string.font_add_custom_font, onClick = {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                // The picker is started from whichever dialog host activity is showing, and its
                // result comes back through onActivityResult below.
                host.observe { it.get()?.startActivityForResult(intent, 5404) }
            })
        })
    }

    private fun populateFontList(builder: FontSelectionDialog.Builder, launcherContext: LauncherContext, fonts: List<File>) {
        builder.setTitleRes(R.string.pref_font)

        builder.addRadioButton(StandardFontOption(0), R.string.font_name_system, typeface = getSystemTypeface())

        builder.addRadioButton(
            StandardFontOption(2), R.string.font_name_default_v2,
            subtitle = context.getString(R.string.concatenation_colon, context.getString(R.string.font_primary_font), context.getString(R.string.font_name_work_sans)),
            typeface = loadWorkSansMedium()
        )

        builder.addRadioButton(
            StandardFontOption(3), R.string.font_family_niagara_pro,
            subtitle = context.getString(R.string.concatenation_colon, context.getString(R.string.font_primary_font), context.getString(R.string.font_name_josefin_sans)),
            typeface = loadJosefinSans()
        )

        // Built from the stored type, so when type 1 is active the custom entry added below is the
        // preselected one.
        val currentSelection = StandardFontOption(getFontType())
        val customFontName = getCustomFontFileName()
        // Looked up only when type 1 is active. If no file in the folder matches the saved name,
        // there is no custom entry and every file is listed unsorted among the others.
        val customFontFile = if (getFontType() == 1) fonts.find { it.name == customFontName } else null

        // The active custom font gets its own entry; the remaining fonts are sorted.
        val otherFonts = if (customFontFile != null) fonts.filter { it != customFontFile }.sortedBy { it.name } else fonts

        customFontFile?.let {
            val title = context.getString(R.string.concatenation_hybrid_font,
                context.getString(R.string.font_hybrid_mode),
                context.getString(if (isHybridMode()) R.string.state_enabled else R.string.state_disabled),
                context.getString(R.string.button_tap_to_change))
            // Picking this entry does not reselect the font: the selection handler below toggles
            // hybrid mode instead, which is why its subtitle shows the hybrid state.
            builder.addRadioButton(StandardFontOption(1), titleText = getFontDisplayName(), subtitle = title, typeface = typefaces.pick(false, true))
        }

        // Files that fail to load are left out of the list. Each entry's handler deletes its file
        // and reopens the dialog only if the delete succeeded.
        if (otherFonts.isNotEmpty()) {
            for (f in otherFonts) {
                val typeface = loadTypefaceFile(f)
                typeface?.let {
                    builder.addRadioButton(DialogModel(f), titleText = toFontLabel(f.name), typeface = typeface, handler = {
                        if (f.delete()) {
                            builder.dismiss()
                            showFontDialog(launcherContext)
                        }
                    })
                }
            }
            builder.addMessageRes(R.string.font_remove_hint)
        }

        builder.setSelectedItem(currentSelection)
        // A file entry becomes the active font through touchFontFile, which also stores type 1 and
        // refreshes. Choosing the standard type that is already active changes nothing.
        builder.onSelectionComplete(closeOnSelect = true) { selected ->
            when (selected) {
                is DialogModel -> touchFontFile(selected.file)
                is StandardFontOption -> {
                    if (selected.fontType == 1) {
                        setHybridMode(!isHybridMode())
                        showFontDialog(launcherContext)
                    } else if (selected != currentSelection) {
                        setFontType(selected.fontType)
                        refreshTypefaces()
                    }
                }
            }
        }
        builder.positiveButton(R.string.font_add_custom_font, onClick = { showFontOptions(launcherContext) })
    }

    // Font types: 0 system, 1 custom font file, 2 Work Sans, 3 Niagara Pro (Josefin Sans).
    private fun getFontType(): Int {
        val storedMode = prefs.getInt("dralalio.launcher.key.FONT_TYPE", PreferenceKeys.groupMode)
        return if (storedMode == 1 && !storage.status.isAvailable) PreferenceKeys.groupMode else storedMode
    }

    /**
     * When this is true, writes are committed at once rather than applied in the background,
     * because refreshTypefaces restarts the app right after them.
     */
    private fun isSynchronousSave(): Boolean = FeatureFlags.requiresRestart && !FeatureFlags.supportsRecreate

    private fun getSystemTypeface(): Typeface? = Typeface.DEFAULT

    /**
     * The stream is closed after copying, and a file with the same name is overwritten. The font
     * is kept only if it loads. Eviction then trims the other fonts and the new file becomes
     * active. The method returns false when the font does not load or eviction fails.
     */
    private fun writeFontFile(stream: InputStream, name: String): Boolean {
        require(storage.status.isAvailable)
        val fontsPath = fontsDir
        fontsPath.mkdir()
        // Only the last path segment is used so the file always lands inside the fonts folder.
        val file = File(fontsPath, File(name).name)
        stream.use { FileOutputStream(file).use { out -> it.copyTo(out) } }
        if (loadTypefaceFile(file) == null) {
            file.delete()
            return false
        }
        if (!evictOldFonts(file)) return false
        touchFontFile(file)
        return true
    }

    /**
     * Files over 8,000,000 bytes are refused before any bytes are read. A missing name, a null
     * stream or a failed copy also return false, and the caller then shows the error toast.
     */
    private fun import(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > 8000000L) return false
        val stream = context.contentResolver.openInputStream(uri)
        return stream != null && fileInfo.name != null && tryCopyFont(stream, fileInfo.name)
    }

    /**
     * Reads the display name and size from the first row of the provider's cursor. An empty or
     * null cursor and a SecurityException give null without logging; other exceptions are logged
     * before null is returned.
     */
    private fun queryFileInfo(uri: Uri): FileInfo? {
        return try {
            val resolver = context.contentResolver.query(uri, null, null, null, null) ?: return null
            resolver.use { cursor ->
                if (cursor.moveToFirst()) {
                    FileInfo(
                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                        cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    )
                } else null
            }
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            null
        }
    }

    private fun tryCopyFont(stream: InputStream, name: String): Boolean =
        // Any failure counts as an invalid font; the caller shows the error toast.
        try {
            writeFontFile(stream, name)
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            false
        }

    /**
     * Deletes the saved custom font only if it is over 1,000,000 bytes. It returns true when
     * nothing needed deleting, so only a failed delete stops the import.
     */
    private fun deleteLargeCustomFont(): Boolean {
        val name = getCustomFontFileName()
        if (name != null) {
            val oldFont = File(fontsDir, name)
            if (oldFont.exists() && oldFont.length() > 1000000L) {
                return oldFont.delete()
            }
        }
        return true
    }

    /**
     * The large-font cleanup runs only when the new file's name differs from the saved one, so
     * reimporting the same name does not delete the new file. The loop then deletes the oldest
     * other file until at most nine others remain and the total is within 4,000,000 bytes. For
     * example, a 1,500,000-byte font with others of 2,000,000 and 1,000,000 bytes totals
     * 4,500,000. The older of the two is deleted; if that is the 1,000,000-byte one, 3,500,000
     * remains and the loop returns true.
     */
    private fun evictOldFonts(newFont: File): Boolean {
        if (getCustomFontFileName() != newFont.name && !deleteLargeCustomFont()) return false
        if (!newFont.exists()) return false

        val fontSize = newFont.length()
        while (true) {
            val allFonts = fontsDir.listFiles()?.asList()
            val others = allFonts?.filter { it != newFont }
            if (others.isNullOrEmpty()) {
                return true
            }
            val totalSize = others.sumOf { it.length() } + fontSize
            val maxFileCount = 9
            val maxBytes = 4000000L

            if (others.size > maxFileCount || totalSize > maxBytes) {
                // Remove the least recently used font and check the limits again.
                var deleted = false
                try {
                    deleted = others.minByOrNull { it.lastModified() }?.delete() == true
                } catch (e: SecurityException) {
                }
                // If no file could be removed, the new font is deleted too and the import reports
                // failure.
                if (!deleted) {
                    newFont.delete()
                    return false
                }
            } else {
                return true
            }
        }
    }

    /**
     * The custom type may be stored only while storage is available.
     */
    private fun setFontType(type: Int) {
        require(type != 1 || storage.status.isAvailable)
        val sync = isSynchronousSave()
        val edit = prefs.edit()
        edit.putInt("dralalio.launcher.key.FONT_TYPE", type)
        if (sync) edit.commit() else edit.apply()
    }

    /**
     * The new modification time marks the file as most recently used, which is what evictOldFonts
     * reads to pick files to delete. A failure there is only logged, and the file still becomes
     * the active font.
     */
    private fun touchFontFile(file: File) {
        require(file.parentFile == fontsDir)
        require(storage.status.isAvailable)
        try {
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            ErrorHandler.logException(e, null)
        }
        // The name is saved before the type, so the refresh that follows builds its set from both.
        saveCustomFontName(file.name)
        setFontType(1)
        refreshTypefaces()
    }

    private fun saveCustomFontName(fontName: String) {
        val sync = isSynchronousSave()
        val edit = prefs.edit()
        edit.putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", fontName)
        if (sync) edit.commit() else edit.apply()
    }

    private fun getCustomFontFileName(): String? = prefs.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null)

    private fun isHybridMode(): Boolean = prefs.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true)

    private fun setHybridMode(enabled: Boolean) {
        val sync = isSynchronousSave()
        val edit = prefs.edit()
        edit.putBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", enabled)
        if (sync) edit.commit() else edit.apply()
        refreshTypefaces()
    }

    private fun refreshTypefaces() {
        if (isSynchronousSave()) {
            LauncherUtil.restartApp(context)
        } else {
            reloadTypefaces()
            host.resultHolder.recreateHome()
        }
    }

    // The font promotion dialog's listeners (FontItemClickListener, DialogResultListener) read and
    // set the font type and reload the typefaces through these.
    fun getFontTypeOf(): Int = getFontType()

    /**
     * Acts on the settings passed in, not on the receiver.
     */
    fun setFontTypeFor(settings: FontSettings, type: Int) = settings.setFontType(type)

    fun refreshTypefacesFor(settings: FontSettings) = settings.refreshTypefaces()

    // The promotion dialog's header (FontManager) types its texts in the Josefin Sans face.
    fun getJosefinSans(): Typeface? = loadJosefinSans()

    /** Builds the typefaces again off the main thread, in [presenter]'s scope, and redraws the home in them. */
    fun loadFontsAsync(presenter: DialogPresenter<*>) {
        // buildTypefaces reads preferences and font files, which is why it runs on Dispatchers.IO;
        // the home is recreated only after the new set has been assigned.
        presenter.launch {
            typefaces = withContext(Dispatchers.IO) { buildTypefaces() }
            host.resultHolder.recreateHome()
        }
    }

    private fun loadTypefaceFile(file: File): Typeface? {
        if (!file.exists()) return null
        // Invalid font files either throw or fall back to DEFAULT; both yield null.
        return try {
            Typeface.createFromFile(file).takeIf { it !== Typeface.DEFAULT }
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun loadWorkSans(): Typeface? = FontResources.getFont(context, R.font.work_sans)

    private fun loadWorkSansMedium(): Typeface? = FontResources.getFont(context, R.font.work_sans_medium)

    private fun loadJosefinSans(): Typeface? = FontResources.getFont(context, R.font.josefin_sans)

    private fun loadJosefinSansBold(): Typeface? = FontResources.getFont(context, R.font.josefin_sans_bold)

    private fun loadJosefinSansRegular(): Typeface? = FontResources.getFont(context, R.font.josefin_sans_regular)

    /**
     * Runs only while the old name key exists, and removes that key at the end even if the copy
     * failed. The old file at filesDir/launcher_font.ttf is copied to fonts/<name>.ttf, and a
     * missing name gives customFont.ttf.
     */
    private fun migrateLegacyFont() {
        if (!prefs.contains("dralalio.launcher.key.CUSTOM_FONT_NAME")) return

        val hugeFontFile = File(context.filesDir, "launcher_font.ttf")
        val fontFileName = (prefs.getString("dralalio.launcher.key.CUSTOM_FONT_NAME", null) ?: "customFont") + ".ttf"
        val fontFile = File(fontsDir, fontFileName)

        try {
            if (hugeFontFile.exists()) {
                hugeFontFile.copyTo(fontFile)
                hugeFontFile.delete()
                val edit = prefs.edit()
                edit.putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", fontFileName)
                // setFontType uses its own editor, so the type and the file name are stored in two
                // separate writes.
                setFontType(1)
                edit.apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val edit = prefs.edit()
        edit.remove("dralalio.launcher.key.CUSTOM_FONT_NAME")
        edit.apply()
    }

    /**
     * Request 5404 is claimed whatever the result code, and a cancelled picker does nothing. On
     * success the home is recreated; on failure the invalid-font toast is shown. Any other request
     * code returns false.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            5404 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data
                    val success = uri != null && import(uri)
                    if (success) {
                        host.resultHolder.recreateHome()
                    } else {
                        Toast.makeText(activity, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Handles no permission requests and always returns false.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    companion object

}
