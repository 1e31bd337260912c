package dralalio.launcher.purchase

import app.purchase.PurchaseRecord
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.applist.TestApps
import dralalio.launcher.core.LauncherContext

/** A token as the licence server signs them (header, claims, signature); the test's own, it unlocks nothing outside the tests. */
const val SIGNED_TOKEN = "eyJhbGciOiJSUzI1NiJ9.eyJjbGllbnRfaWQiOiJ0ZXN0In0.dGVzdC1zaWduYXR1cmU"

/**
 * The test's own billing call: a lifetime purchase whose server token is already stored, as the
 * store reports it to the billing client; Pro follows from the stored, confirmed record.
 */
fun buyPro(launcher: LauncherContext, serverToken: String = SIGNED_TOKEN) {
    val record = PurchaseRecord("pro-token", "6.iap.pro.lifetime", 1L, "GPA.1", serverToken, 17)
    Thread { launcher.storage.repository.insertAll(listOf(record)) }.apply { start(); join() }
    val purchase = Purchase(
        """{"orderId":"GPA.1","packageName":"dralalio.launcher","productId":"6.iap.pro.lifetime",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"pro-token","acknowledged":true}""",
        "sig"
    )
    val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    launcher.storage.onPurchasesUpdated(ok, mutableListOf(purchase))
    TestApps.waitFor { launcher.storage.proStatus.isPro }
}
