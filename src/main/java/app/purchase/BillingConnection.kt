/*
 * Keeps a BillingClient connected, starting an attempt at construction and again after each
 * service disconnect. The connect coroutine calls startConnection, then suspends on a channel
 * until onBillingSetupFinished delivers that attempt's result, which decides whether onConnected
 * runs, the result is returned, or an exception is thrown. An atomic flag lets only one connect
 * coroutine run at a time.
 */
package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtil
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicBoolean

internal class BillingConnection(
    private val scope: CoroutineScope,
    private val billingClient: BillingClient,
    private val onConnected: LazyProvider<Unit>
) : BillingClientStateListener {
    /**
     * Unlimited capacity means trySend from the setup callback never fails for lack of room, so
     * each result waits until the loop receives it.
     */
    private val updates = Channel<BillingResult>(Int.MAX_VALUE)
    /**
     * getAndSet lets only the first of several concurrent tryConnect calls launch a coroutine; the
     * flag is cleared when retryBillingOperation returns.
     */
    private val connecting = AtomicBoolean(false)

    init {
        tryConnect()
    }

    fun tryConnect() {
        if (billingClient.isReady || connecting.getAndSet(true)) return
        scope.launch {
            LauncherUtil.retryBillingOperation(6, 4000L) { attempt ->
                if (billingClient.isReady) return@retryBillingOperation onConnected()
                val status = "Trying to start connection (attempt #$attempt)"
                billingClient.startConnection(this@BillingConnection)
                // Wait for the setup result delivered to onBillingSetupFinished
                val result = updates.receive()
                // SERVICE_DISCONNECTED throws without reporting, OK runs onConnected, the three
                // listed codes return the formatted result without throwing, and any other code is
                // reported and then thrown.
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> throw BRException(result)
                    BillingClient.BillingResponseCode.OK -> onConnected()
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> result.format()
                    else -> {
                        val error = BRException(result)
                        error.report()
                        throw error
                    }
                }
            }.also { connecting.set(false) }
        }
    }

    override fun onBillingServiceDisconnected() {
        scope.launch {
            // Waits 8000 ms before reconnecting; tryConnect still returns early if the client is
            // ready or an attempt is running.
            delay(8000L)
            tryConnect()
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // Hands the result to the coroutine suspended in updates.receive inside tryConnect.
        updates.trySend(result)
    }

    companion object
}
