/*
 * Unit tests of AppItem on its own. Items are built straight from the application's component with
 * no activity running. One test checks the intent an item starts when opened; the other checks how
 * `Item.getComparator` orders items with SMART_SORT unset and then set to false.
 */
package dralalio.launcher.feed

import android.content.ComponentName
import android.content.Intent
import android.os.Process
import app.purchase.AppItem
import app.purchase.Item
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItemModelTest {
    /**
     * Lazy, so the application is only read once a test runs, after Robolectric has created it.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as LauncherApplication }
    private val launcher by lazy { LauncherApplication.obtainAppComponent(app) }

    /**
     * The activity class is the package name plus ".Main", and the user is the test process's own.
     */
    private fun appItem(id: Int, pkg: String, label: String) =
        AppItem(launcher, id, ComponentName(pkg, "$pkg.Main"), Process.myUserHandle(), label)

    @Test
    fun openingAnAppStartsItsLauncherActivity() {
        val item = appItem(1, "com.example.mail", "Mail")
        item.onOpen(launcher, null, null, null)
        val started = shadowOf(app).nextStartedActivity
        assertNotNull(started)
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Main"), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        // NEW_TASK is checked by masking, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun smartSortPutsHigherRankFirstAndTitleSortIgnoresRank() {
        // Same letter section: smart sort puts the more used app first, title sort the A-Z first.
        val maps = appItem(1, "com.example.maps", "Maps").apply { setRank(5) }
        val mail = appItem(2, "com.example.mail", "Mail").apply { setRank(1) }
        val zoo = appItem(3, "com.example.zoo", "Zoo").apply { setRank(9) }
        // Before SMART_SORT is written, Maps (rank 5) comes before Mail (rank 1) inside section M,
        // and Zoo stays last in Z despite rank 9. The inputs arrive in another order, so the
        // result comes from the comparator alone.
        assertEquals(listOf(maps, mail, zoo), listOf(zoo, mail, maps).sortedWith(Item.getComparator(launcher)))
        launcher.prefs.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        // With SMART_SORT false, titles decide within a section: Mail before Maps, with Zoo still
        // last.
        assertEquals(listOf(mail, maps, zoo), listOf(zoo, maps, mail).sortedWith(Item.getComparator(launcher)))
    }
}
