/*
 * Wraps a possibly null billing result as an exception whose message is the formatted result, or a
 * fixed text when null, with retry, logging and reporting helpers.
 */
package dralalio.launcher.util

import app.purchase.LauncherUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

class BRException(private val billingResult: BillingResult?)
    : Exception(billingResult?.let { LauncherUtils.formatBillingResult(it) } ?: "result is null") {

    // True only for ERROR or SERVICE_UNAVAILABLE; a null result yields a null code and so false.
    fun hasRetryableCode(): Boolean {
        val code = billingResult?.responseCode
        return code == BillingClient.BillingResponseCode.ERROR ||
                code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
    }

    /** Logs this failure. */
    fun logException() {
        LauncherUtils.logException(this)
    }

    /** Records this failure as a non-fatal report. */
    fun report() {
        LauncherUtils.logException(this, "Billing request failed")
    }

    fun format(): String = message ?: ""
}
