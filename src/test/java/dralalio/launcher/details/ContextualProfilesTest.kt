/*
 * Exercises the Locale (Tasker) setting editor end to end. A profile is first created by picking
 * an app. The editor is then reopened to pick that profile, which must finish with a result
 * bundle, and reopened once more to delete it. openEditor waits until the profile dialog is
 * current and the model has items. layout forces a fixed-size pass so RecyclerView rows exist to
 * click. storedProfiles reads the settings table on a worker thread and pairs each profile's uuid
 * with its app count.
 */
package dralalio.launcher.details

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AddProfileAction
import app.purchase.AppItem
import app.purchase.ContextualProfilesDialog
import app.purchase.SelectableItem
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.LocaleSettingIntent
import dralalio.launcher.LauncherTest
import dralalio.launcher.R
import dralalio.launcher.applist.TestApps
import dralalio.launcher.applist.TestApps.waitFor
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The Locale (Tasker) setting editor: the home window opened to edit a setting lists the contextual profiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContextualProfilesTest : LauncherTest() {
    private fun openEditor(): ActivityController<HomeActivity> {
        // The intent carries only the edit-setting action, with no extras.
        val editor = Robolectric.buildActivity(HomeActivity::class.java, Intent(LocaleSettingIntent.ACTION_EDIT_SETTING)).setup().visible()
        waitFor { launcher.dialogManager.currentDialog is ContextualProfilesDialog.Config && launcher.lifecycleHelper.getActiveItems().isNotEmpty() }
        layout(editor.get())
        return editor
    }

    private fun layout(activity: HomeActivity) {
        // waitFor { true } idles the main looper once and returns at once, flushing posted work
        // before and after the forced layout.
        waitFor { true }
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // An exact 1080 by 1920 measure and layout of the whole window binds the dialog's
        // RecyclerView rows so they can be found and clicked.
        activity.window.decorView.apply { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        waitFor { true }
    }

    private fun row(activity: HomeActivity, text: String): View {
        // Unlike the home tests' search, this one ignores visibility and looks only under the
        // dialog view.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.findViewById(R.id.dialog))!!
        // Climbs to the RecyclerView's direct child, the view that handles the row's click.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** The stored profiles and the number of apps each holds. */
    private fun storedProfiles() = Executors.newSingleThreadExecutor().submit<List<Pair<String, Int>>> {
        val dao = launcher.database.settingsDao()
        // For each stored profile, its uuid and the size of getSpansInRange for its id.
        dao.spanRecords.orEmpty().map { it!!.uuid to dao.getSpansInRange(it.id, 2).size }
    }.get()

    @Test
    fun aProfileIsAddedWithTheAppsPickedForItThenReturnedToLocaleWhenPickedAndDeleted() {
        TestApps.register(app, "com.example.mail", "Mail")
        var editor = openEditor()
        // Only the row that adds a profile: it opens the picker of the new profile's apps.
        row(editor.get(), app.getString(R.string.profile_dialog_add)).performClick()
        // Waits until the current screen is the add-profile picker and its list holds at least one
        // selectable app row.
        waitFor { (launcher.screenManager.currentScreen() as? AddProfileAction)?.hsiList()?.any { it is SelectableItem } == true }
        layout(editor.get())
        val picker = launcher.screenManager.currentScreen() as AddProfileAction
        // The adapter position of Mail's selectable row, used to reach its view holder.
        val mail = picker.hsiList().indexOfFirst { it is SelectableItem && (it.item as AppItem).componentName().packageName == "com.example.mail" }
        editor.get().findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(mail)!!.itemView.performClick()
        // The large floating button saves the profile with the picked app; the wait then expects
        // the home screen back and exactly one profile holding one app.
        editor.get().findViewById<FloatingActionButton>(R.id.large_fab).performClick()
        waitFor { launcher.screenManager.currentScreen() === launcher.homeScreen && storedProfiles().singleOrNull()?.second == 1 }
        // The uuid saved here must come back in the result bundle later.
        val uuid = storedProfiles().single().first
        editor.pause().stop().destroy()

        // Picked, the profile goes back to Locale with its apps, and the editor closes.
        editor = openEditor()
        // A new profile is listed as "Profile 1".
        row(editor.get(), "Profile 1").performClick()
        waitFor { editor.get().isFinishing }
        // The result carries the profile name as the blurb and a bundle with the uuid and its
        // apps' flattened component names, such as com.example.mail/com.example.mail.Main.
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).resultCode)
        val result = shadowOf(editor.get()).resultIntent
        assertEquals("Profile 1", result.getStringExtra(LocaleSettingIntent.EXTRA_STRING_BLURB))
        val setting = result.getBundleExtra(LocaleSettingIntent.EXTRA_BUNDLE)!!
        assertEquals(uuid, setting.getString("uuid"))
        assertEquals(listOf("com.example.mail/com.example.mail.Main"), setting.getStringArrayList("components"))
        editor.pause().stop().destroy()

        editor = openEditor()
        // The delete icon inside the row deletes the profile instead of picking it, so the editor
        // stays open.
        row(editor.get(), "Profile 1").findViewById<View>(R.id.delete_image_view).performClick()
        waitFor { storedProfiles().isEmpty() }
        // Its row goes from the open editor.
        waitFor {
            // Each round advances the clock 300 ms for delayed list updates, lays out again and
            // succeeds once the row can no longer be found.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            layout(editor.get())
            runCatching { row(editor.get(), "Profile 1") }.isFailure
        }
        // The add row must still be listed after the deletion.
        row(editor.get(), app.getString(R.string.profile_dialog_add))
        editor.pause().stop().destroy()
    }
}
