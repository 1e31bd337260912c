package dralalio.launcher.purchase

import android.content.Intent
import android.os.Process
import app.purchase.ChannelKind
import app.purchase.Fingerprint
import app.purchase.IconPack
import dralalio.launcher.LauncherTest
import dralalio.launcher.applist.TestApps
import dralalio.launcher.applist.TestApps.offMain
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An app's update checks the Pro state against the purchases' server tokens. */
@RunWith(RobolectricTestRunner::class)
class ForgedTokenTest : LauncherTest() {
    /** The component now (a new one after a restart). */
    private val component get() = LauncherApplication.obtainAppComponent(app)

    private fun stored(): IconPack? = offMain {
        component.database.appDao().allEntries.find { it.packageName == "a.b" }
    }

    private fun startHome() = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().visible()

    /** The app is updated while its stored entry carries the mark of an earlier check (0x1); returns its flags after. */
    private fun updateMarkedApp(): Int {
        offMain { component.database.appDao().upsertAll(listOf(stored()!!.apply { flags = flags or 0x1; versionCode = 0 })) }
        component.eventBus.onPackageChanged("a.b", Process.myUserHandle())
        TestApps.waitFor { stored()!!.versionCode == 1L }
        return stored()!!.flags
    }

    @Test
    fun proOnAForgedTokenMarksTheUpdatedAppAndTheNextStartShowsTheVersionCard() {
        TestApps.register(app, "a.b", "Ab")
        startHome()
        TestApps.waitFor { stored() != null }

        // A free user's marked app is cleared at once.
        assertEquals(0, updateMarkedApp() and 0x815)

        buyPro(component, serverToken = "forged")
        assertEquals(0x815, updateMarkedApp() and 0x815)

        app.onTerminate()
        startHome()
        TestApps.waitFor { component.homeScreen.hsiList().any { it is Fingerprint && it.channel() == ChannelKind.CHANNEL_VERSION } }

        // With the server's signed token the mark goes.
        buyPro(component)
        assertEquals(0, updateMarkedApp() and 0x815)
    }
}
