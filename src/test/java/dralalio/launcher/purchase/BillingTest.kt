package dralalio.launcher.purchase

import android.content.Intent
import android.os.Looper
import app.purchase.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.backend.RefusingLicenseServer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val component get() = LauncherApplication.obtainAppComponent(RuntimeEnvironment.getApplication())

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutStoreBillingIsUnavailableAndNotPro() {
        val billing = component.storage
        billing.startConnection()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(billing.isBusy())
        assertFalse(billing.proStatus.isPro)
        assertTrue(billing.promoState.isShown())
    }

    @Test
    fun proGatedSwitchOffersPurchaseInsteadOfEnable() {
        var enabled = false
        val dialog = ConfirmDialog(RuntimeEnvironment.getApplication(), true) {
            it.setTitle("Weather")
            it.setupCheckable(component.storage, false) { _, on -> enabled = on }
        }
        assertEquals("Get Program Pro", dialog.neutralText.toString())
        assertFalse(enabled)
    }

    @Test
    fun purchaseRefusedByServerStaysNotPro() {
        RefusingLicenseServer().use { server ->
            val billing = component.storage
            component.prefs.edit().putString(BillingManager.KEY_SERVER_URL, server.url).commit()
            storeReportsPurchase()
            waitFor { billing.getHistoryShown() }
            assertEquals(listOf("/api/login"), server.requests)
            assertTrue(billing.getHistoryShown())
            assertFalse(billing.proStatus.isPro)
            assertTrue(billing.proStatus.hasPendingRetry())
            val dialog = component.dialogManager.currentDialog as ConfirmDialog
            assertEquals("Purchase not completed", dialog.title.toString())
        }
    }

    /** The store reports an unconfirmed lifetime purchase. */
    private fun storeReportsPurchase() {
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"dralalio.launcher","productId":"6.iap.pro.lifetime",""" +
                """"purchaseTime":1,"purchaseState":0,"purchaseToken":"t","acknowledged":false}""",
            "sig"
        )
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        component.storage.onPurchasesUpdated(ok, mutableListOf(purchase))
    }

    @Test
    fun withoutTheServerSettingNoRequestGoesToThisMachineAndProStaysOff() {
        // Something listens on this machine (the port the address once defaulted to); no setting names it.
        RefusingLicenseServer(8479).use { local ->
            Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
            storeReportsPurchase()
            waitFor { component.storage.proStatus.hasPendingRetry() }
            assertEquals(0, local.count.get())
            assertFalse(component.storage.proStatus.isPro)
        }
    }
}
