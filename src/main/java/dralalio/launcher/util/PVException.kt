package dralalio.launcher.util

import app.purchase.PurchaseInfo

/**
 * A purchase could not be verified. [code]: 0 connection (may be retried), 1 unknown to the
 * server, 2 expired token, 3 bad answer, 4 invalid token, 6 store error that is not retried.
 */
class PVException(val code: Int, val purchase: PurchaseInfo, cause: Throwable?) :
    Exception("Purchase verification failed ($code) for ${purchase.orderId()}", cause)
