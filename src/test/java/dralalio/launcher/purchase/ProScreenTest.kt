package dralalio.launcher.purchase

import android.os.Looper
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProScreenTest {
    @Test
    fun proScreenShowsBillingUnavailableSheet() {
        val app = RuntimeEnvironment.getApplication()
        val billing = LauncherApplication.obtainAppComponent(app).storage
        billing.openProActivity(null)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component?.className)

        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().visible().get()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }

        val text = activity.findViewById<TextView>(R.id.progress_text)
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals(app.getString(R.string.error_no_play_services), text.text.toString())
        assertFalse(billing.proStatus.isPro)
    }
}
