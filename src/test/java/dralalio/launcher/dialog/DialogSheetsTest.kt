/*
 * Robolectric tests that open sheets through the home activity's dialog manager and check them by
 * searching the visible view tree for exact text. They also check how button taps and back presses
 * close the sheets. Kotlin runs the init block and property initializers in declaration order, so
 * the boot-state preference is stored before `setup()` starts HomeActivity. After every action the
 * main looper is idled for two seconds of virtual time, so posted show and hide work finishes
 * before the asserts. tearDown clears any open dialog before it runs the activity's lifecycle down
 * to destroy.
 */
package dralalio.launcher.dialog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogSheetsTest {
    // A second start: the setup wizard has run already.
    init {
        // `commit()` writes synchronously, so the value is in place before the controller property
        // below builds and sets up the activity.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
    }

    // Dialogs open over the launcher's HOME window, started the way the system starts it.
    private val controller: ActivityController<HomeActivity> = Robolectric.buildActivity(
        HomeActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setPackage(RuntimeEnvironment.getApplication().packageName),
    ).setup().visible()
    private val activity = controller.get()
    /**
     * Every test drives this one manager, which places its sheets inside `activity.container`,
     * where `shown` looks.
     */
    private val dialogs = activity.launcherContext.dialogManager

    @After
    fun tearDown() {
        // Null replaces whatever dialog a test left open, so none outlives the activity that is
        // destroyed next.
        dialogs.replaceDialog(null)
        controller.pause().stop().destroy()
    }

    /**
     * Runs every main-looper task due in the next two virtual seconds, so animations and delayed
     * removals end before the checks.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun shown(text: String): TextView? {
        // Depth-first from the container, returning the first visible TextView whose text matches
        // exactly. A view that is not VISIBLE hides its whole subtree, so a hidden but still
        // attached sheet counts as not shown. The result is null when nothing matches.
        fun find(view: View): TextView? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.container)
    }

    /** The list row that shows [text]: what a tap on it lands on. */
    private fun row(text: String): View {
        var view: View = shown(text)!!
        // Climbs from the matched text to the direct child of a RecyclerView. The text must be
        // shown inside a list row: `!!` throws if it is not shown at all.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun confirmSheetShowsTitleAndButtonsAndRunsTheButtonsListener() {
        var removed = false
        var cancelled = false
        dialogs.showDialog {
            setTitle("Remove shortcut?")
            setMessage("It disappears from the home screen.")
            // "Remove" goes through `setButtons` and "Cancel" through `setPositiveButton`; the
            // asserts below expect a tap on "Remove" to run only its own listener and close the
            // sheet.
            setButtons("Remove", null) { _, _ -> removed = true }
            setPositiveButton("Cancel") { _, _ -> cancelled = true }
        }
        settle()

        assertNotNull(shown("Remove shortcut?"))
        assertNotNull(shown("It disappears from the home screen."))
        assertNotNull(shown("Cancel"))
        shown("Remove")!!.performClick()
        settle()

        assertTrue(removed)
        assertFalse(cancelled)
        // Both the manager's state and the view tree are checked, so a sheet that is closed in
        // state but still drawn would fail.
        assertFalse(dialogs.isShowing)
        assertNull(shown("Remove shortcut?"))
    }

    @Test
    fun backDismissesTheSheet() {
        dialogs.showDialog { setTitle("Remove widget?") }
        settle()
        assertNotNull(shown("Remove widget?"))

        activity.onBackPressed()
        settle()

        assertFalse(dialogs.isShowing)
        assertNull(shown("Remove widget?"))
        // The DialogDismissView must leave the container along with the sheet.
        assertTrue((0 until activity.container.childCount).none { activity.container.getChildAt(it) is DialogDismissView })
    }

    @Test
    fun selectionSheetReportsThePickedRadioButtonWhenClosed() {
        var picked: Collection<Int>? = null
        dialogs.replaceDialog(SelectionDialog<Int>(activity.launcherContext) { builder ->
            builder.title = "Text colour"
            builder.addRadioButton(1, label = "Light")
            builder.addRadioButton(2, label = "Dark")
            // Light (1) starts selected, so any later change in the result comes from the tap on
            // Dark.
            builder.selectItem(1)
            builder.onSelectionComplete { picked = it }
        })
        settle()
        assertNotNull(shown("Text colour"))
        assertNotNull(shown("Light"))

        row("Dark").performClick()
        settle()
        // Picking a radio row does not close the sheet; the selection is only reported when the
        // sheet closes, here by back.
        assertTrue(dialogs.isShowing)
        activity.onBackPressed()
        settle()

        // Only 2 is reported: the radio choice replaced the preselected 1 rather than adding to
        // it.
        assertEquals(listOf(2), picked?.toList())
        assertNull(shown("Text colour"))
    }

    @Test
    fun selectionSheetButtonRunsItsListenerAndCloses() {
        var pressed = false
        dialogs.replaceDialog(SelectionDialog<Int>(activity.launcherContext) { builder ->
            builder.title = "Fonts"
            builder.addRadioButton(1, label = "System")
            builder.positiveButton(R.string.button_cancel) { pressed = true }
        })
        settle()

        // The label is looked up from the same resource, so the match holds in any test locale.
        // The button is a list row here, so `row` is used instead of clicking the text.
        row(activity.getString(R.string.button_cancel)).performClick()
        settle()

        assertTrue(pressed)
        assertFalse(dialogs.isShowing)
        assertNull(shown("Fonts"))
    }
}
