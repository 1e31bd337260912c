package dralalio.launcher.savesystem

import app.purchase.Anchor
import app.purchase.Span
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.icon.CustomIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private fun <T> io(block: () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    @Test
    fun feedRowsSurviveRebuildingTheComponent() {
        val app = RuntimeEnvironment.getApplication()
        val component = LauncherApplication.obtainAppComponent(app)
        io {
            val feeds = component.database.settingsDao()
            feeds.addSpans(listOf(Span(1, 0, Anchor(7, 0), 0), Span(1, 0, Anchor(3, 2), 1), Span(2, 0, Anchor(9, 0), 0)))
            // Replacing one feed leaves the other alone.
            feeds.checkRange(2, 0)
        }
        component.release()

        val rebuilt = LauncherContext.Builder(app).build()
        val feed = io { rebuilt.database.settingsDao().getSpansInRange(1, 0) }
        assertEquals(listOf(Anchor(7, 0), Anchor(3, 2)), feed)
        assertEquals(emptyList<Anchor>(), io { rebuilt.database.settingsDao().getSpansInRange(2, 0) })
        rebuilt.release()
    }

    @Test
    fun customIconDaoImplAppliesOnlyActiveIcons() {
        val component = LauncherContext.Builder(RuntimeEnvironment.getApplication()).build()
        val db = component.database
        val dao = db.customIconDao()
        io {
            dao.insert(CustomIcon(Anchor(5, 0), 1, "pack", "ic_a", null, 0, "launcherPack", 0, 1))
            dao.insert(CustomIcon(Anchor(6, 0), 0, "pack", "ic_b", null, 0, "launcherPack", 0, 1))
        }
        assertEquals(listOf(5), io { dao.getCustomIconItems().map { it.itemId } })
        io { dao.markApplied(5, "launcherPack") }
        assertEquals(emptyList<Int>(), io { dao.getCustomIconItems().map { it.itemId } })
        io { dao.deleteIcons(5, 0, "launcherPack") }
        assertNull(io { dao.getIconData(5, 0, "launcherPack") })
        component.release()
    }
}
