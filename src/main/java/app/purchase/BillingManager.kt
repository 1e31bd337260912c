/*
 * Ties the billing client, the local purchase records and the verification server into one pro
 * state. Store answers, from queries on connect and from purchase updates, land in onPurchases,
 * which caches them by token, writes purchased ones to the repository and recomputes proStatus.
 * startVerification sends each store purchase that has no stored server token through
 * validatePurchase, which stores the returned token and acknowledges the purchase. Record changes
 * form a chain through recordsJob, and both store handling and verification wait for it. Listeners
 * hear proStatus only when its bits change; callbacks are told on the host's scope.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.BillingConfig
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.Releasable
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The pro state of the launcher: the Play Billing client, the purchases it reports and the
 * server check that turns a purchase into pro. Pro is granted only by purchases that the server
 * has confirmed; without a store (billing unavailable) or without the server nothing is unlocked.
 *
 * The server's address is a setting: the preference [KEY_SERVER_URL], else the system property
 * [PROPERTY_SERVER_URL]; without either, requests go to the address the caller wrote.
 */
class BillingManager(private val host: DialogHost) : PurchasesUpdatedListener, Releasable {

    /** Told when the purchase screen's state may have changed (connection, verification). */
    interface PurchaseCallback {
        fun onChanged()
    }

    /** Told when the pro state changes. */
    interface PurchaseListener {
        fun onProStatusChanged(flags: PurchaseFlags)
    }

    /** The action behind a pro promotion row or button. */
    fun interface MenuAction {
        fun onClick(view: View)
    }

    /**
     * The pro state as bits, built from the confirmed purchases.
     */
    class PurchaseFlags(val bits: Int) {
        /** Pro is unlocked by a confirmed lifetime purchase or a confirmed, running subscription. */
        val isPro: Boolean get() = bits and PRO != 0
        val isSubscribed: Boolean get() = bits and SUBSCRIBED != 0
        /** Whether Pro is on: [isPro]. */
        val isOn: Boolean get() = isPro

        /**
         * Set while any cached store purchase is in the pending state; see updateProStatus.
         */
        fun isPending(): Boolean = bits and PENDING != 0

        /** A subscription was bought once (it ran out or was cancelled since). */
        fun isTrial(): Boolean = bits and PAST_SUBSCRIPTION != 0
        fun hasActiveSubscription(): Boolean = isSubscribed
        fun hasAcknowledged(): Boolean = bits and ACKNOWLEDGED != 0
        fun isAutoRenewing(): Boolean = bits and AUTO_RENEWING != 0

        /** A purchase failed its server check and will be checked again. */
        fun hasPendingRetry(): Boolean = bits and PENDING_RETRY != 0
        /** A purchase from the history is restored: the server confirmed it, so pro is on. */
        fun isRestored(): Boolean = isPro

        /**
         * For example, pro from a lifetime purchase has bits 1 or 16 and prints
         * PurchaseFlags(10001).
         */
        override fun toString() = "PurchaseFlags(${Integer.toBinaryString(bits)})"

        companion object {
            /**
             * Each flag is its own bit, so several combine with or. For example, a confirmed
             * lifetime buyer who once subscribed has PRO, LIFETIME and PAST_SUBSCRIPTION: 1 + 16 +
             * 32 = 49.
             */
            const val PRO = 1
            const val SUBSCRIBED = 2
            const val PENDING = 4
            const val AUTO_RENEWING = 8
            const val LIFETIME = 16
            const val PAST_SUBSCRIPTION = 32
            const val ACKNOWLEDGED = 64
            const val PENDING_RETRY = 128

            /** No offer grants a free trial outside the store's own subscription offer. */
            fun grantsFreeTrial(): Boolean = false

            /** Trial periods are shown only when the store reports the user as eligible. */
            fun showsFreeTrial(): Boolean = false
        }
    }

    /** A promotion of pro: title, summary and the action that opens the pro screen. */
    inner class Promotion(private val showBadge: Boolean) {
        fun getTitle(): CharSequence = host.context.getText(R.string.pro_promotion_title)
        /**
         * Without a badge, the summary is the empty string rather than null.
         */
        fun getSummary(): CharSequence =
            if (showBadge) host.context.getText(R.string.pro_promotion_summary) else ""

        /**
         * A null view makes openProActivity use the host's context.
         */
        val onClick: (View?) -> Unit = { view -> openProActivity(view) }

        fun getAction(): MenuAction = MenuAction { onClick(it) }
    }

    /**
     * The host is the coroutine scope, so work launched here is cancelled along with the host's
     * scope.
     */
    val coroutineScope: CoroutineScope get() = host

    /** The products the pro screen offers. */
    val billingConfig = BillingConfig()

    /** Backoff for reaching the store and the server. */
    val retryPolicy = RetryPolicy()

    /**
     * Pending purchases are enabled, so the store reports them too; updateProStatus turns them
     * into the PENDING bit only, never into pro.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(host.context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /** With a server address set ([serverUrl]), requests go there whatever host the caller wrote; else to that host. */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // The rewrite keeps the path, query and headers and changes only the scheme, host and
            // port.
            chain.proceed(request.newBuilder().url(toServerUrl(request.url)).build())
        }
        .build()

    /**
     * Unknown keys in the server's answers are ignored, so extra fields do not fail parsing.
     */
    val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Built on first use, from the host's preferences.
     */
    private val licenseClient: Licensing.Client by lazy { Licensing.client(host.prefs) }

    /**
     * Copy-on-write lists let a callback or listener remove itself while being notified, without a
     * concurrent modification error.
     */
    private val callbacks = CopyOnWriteArrayList<PurchaseCallback>()
    private val listeners = CopyOnWriteArrayList<PurchaseListener>()

    /** The purchase records in the app database; a purchase the server confirmed carries its token (jwt). */
    val repository = PurchaseRepository { host.database.profileDao() }

    /** The purchases the store reported, by purchase token. */
    private val storePurchases = LinkedHashMap<String, Purchase>()
    /**
     * SKUs seen in subscription queries; they mark a product as a subscription even when its id
     * lacks the .sub. part.
     */
    private val subscriptionSkus = HashSet<String>()

    private var connection: BillingConnection? = null
    private var verifyJob: Job? = null
    /**
     * True only during a verification pass; isConnected reports it.
     */
    private var verifying = false
    /**
     * A server refusal sets verificationFailed and a failure with code 0 sets serverUnreachable.
     * refresh clears both, and either one adds PENDING_RETRY to the status.
     */
    private var verificationFailed = false
    private var serverUnreachable = false

    /**
     * Starts with no bits, so nothing counts as pro until updateProStatus has read the confirmed
     * records.
     */
    var proStatus: PurchaseFlags = PurchaseFlags(0)
        private set

    /** The purchase state the settings' Pro rows read: [proStatus]. */
    val status: PurchaseFlags get() = proStatus

    /**
     * A new PromoState on each read; it reads proStatus live when asked.
     */
    val promoState: PromoState get() = PromoState()

    /** The weather's settings: the forecast is a Pro feature, available only with Pro. */
    fun getWeatherSettings() = FeatureSettings(proStatus.isPro)

    class FeatureSettings(val isAvailable: Boolean)

    /** Whether the pro entry and banners are shown: only while pro is not unlocked. */
    inner class PromoState {
        fun isShown(): Boolean = !proStatus.isPro
    }

    /**
     * Read again on every request, so a preference set later applies to the next call. A value
     * that is not a valid URL makes toHttpUrl throw.
     */
    val serverUrl: HttpUrl?
        get() = (host.prefs.getString(KEY_SERVER_URL, null)
            ?: System.getProperty(PROPERTY_SERVER_URL))?.toHttpUrl()

    private fun toServerUrl(url: HttpUrl): HttpUrl {
        // With no server configured, the URL goes out unchanged.
        val server = serverUrl ?: return url
        return url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    }

    init {
        host.registerReleasable(this)
        // The pro state of the stored, confirmed purchases, before the store answers.
        host.launch { updateProStatus() }
    }

    /** Stops using the database (before the component closes it) and the store. */
    override fun release() {
        // The repository is closed first and then the store connection is ended; neither may be
        // used after release.
        repository.close()
        billingClient.endConnection()
    }

    // ========== Connection ==========

    /** Connects to the store (BillingConnection retries); once connected, the purchases are queried. */
    fun startConnection() {
        // The first call only creates the connection, with onConnected as its hook. Later calls
        // ask that same connection to try again, so at most one exists.
        val current = connection
        if (current == null) {
            connection = BillingConnection(host, billingClient) { onConnected() }
        } else {
            current.tryConnect()
        }
    }

    private fun onConnected() {
        // The queries are only sent here; their answers arrive later through onPurchases, after
        // callbacks have heard of the connection.
        queryPurchases()
        notifyChanged()
    }

    /** True once the billing client is set up and can take requests. */
    fun isBusy(): Boolean = billingClient.isReady

    /** True while the server cannot be reached and the check of a purchase waits to be retried. */
    fun getFreeTrialEligible(): Boolean = serverUnreachable

    /** True after the server refused a purchase. */
    fun getHistoryShown(): Boolean = verificationFailed

    /** True while a purchase is being checked with the server. */
    fun isConnected(): Boolean = verifying

    // ========== Listeners ==========

    fun addCallback(callback: PurchaseCallback) {
        // A callback already in the list is not added again.
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun removeCallback(callback: PurchaseCallback) {
        callbacks.remove(callback)
    }

    /** With [initialSync] the listener is told the current state at once. */
    fun addListener(listener: PurchaseListener, initialSync: Boolean = false) {
        if (!listeners.contains(listener)) listeners.add(listener)
        // The first report runs on the caller's thread, with the status as it is now, even when it
        // has no bits.
        if (initialSync) listener.onProStatusChanged(proStatus)
    }

    fun removeListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    private fun notifyChanged() {
        // Callbacks run in a coroutine launched on the host rather than inside the caller.
        host.launch { callbacks.forEach { it.onChanged() } }
    }

    // ========== Store ==========

    fun getProductType(sku: String): ProductType? = when {
        // Matching is by substring of the product id. An id containing .sub. is a subscription and
        // one containing .iap. is a one-time product; .sub. wins when both appear.
        sku.contains(".sub.") -> ProductType.PRO_SUB
        sku.contains(".iap.") -> ProductType.PRO_IAP
        else -> null
    }

    @Throws(BRException::class)
    suspend fun querySkuDetails(skuIds: List<String>, subscription: Boolean): List<SkuDetails> {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuIds)
            .setType(if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
            .build()
        // The library's callback resumes the coroutine once, either with the details (an absent
        // list becomes empty) or with a BRException carrying the result.
        return suspendCancellableCoroutine { continuation ->
            billingClient.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(details.orEmpty())
                } else {
                    continuation.resumeWithException(BRException(result))
                }
            }
        }
    }

    /** The store's details of the products of [records]. */
    @JvmName("querySkuDetailsOfRecords")
    @Throws(BRException::class)
    suspend fun querySkuDetails(records: List<PurchaseRecord>, subscription: Boolean): List<SkuDetails> =
        querySkuDetails(records.map { it.sku }.distinct(), subscription)

    /** Asks the store whether the user may still get the subscription's free trial. */
    @Throws(BRException::class)
    suspend fun hasUserFreeTrial(): Boolean {
        // Without a ready client there is nothing to ask, so the call fails at once with a
        // BRException that has no result.
        if (!billingClient.isReady) throw BRException(null)
        return suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { result, history ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Eligible only when the subscription history is empty or absent; any past
                    // subscription, even an expired one, means no trial.
                    continuation.resume(history.isNullOrEmpty())
                } else {
                    continuation.resumeWithException(BRException(result))
                }
            }
        }
    }

    @Throws(BRException::class)
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        val result = billingClient.launchBillingFlow(activity, params)
        // Only the launch is checked here; the purchase's outcome arrives later in
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BRException(result)
        }
    }

    /** The purchase history as last checked. */
    fun getPurchaseHistory(): PurchaseFlags = proStatus

    /** The demo mode's refresh: the purchases are asked for again, and pro follows only what the server confirms. */
    fun refreshPurchases() = refresh()

    /** Asks the store for the purchases again and checks those the server has not confirmed. */
    fun refresh() {
        // The error states are cleared first, so the next status update no longer adds
        // PENDING_RETRY unless a new check fails.
        verificationFailed = false
        serverUnreachable = false
        if (billingClient.isReady) queryPurchases() else startConnection()
        // Verification works on the purchases cached when it runs; the store's new answers arrive
        // separately through onPurchases.
        startVerification()
        notifyChanged()
    }

    private fun queryPurchases() {
        // One-time products and subscriptions are queried separately, and each answer is handled
        // on its own. A query that does not answer OK leaves the cache as it is.
        for (type in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            billingClient.queryPurchasesAsync(type) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // SKUs from the subscription query are remembered, so toRecord marks them as
                    // subscriptions later.
                    if (type == BillingClient.SkuType.SUBS) list.forEach { subscriptionSkus.addAll(it.skus) }
                    onPurchases(list)
                }
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        // A cancelled or failed flow, or one without purchases, changes nothing.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            onPurchases(list)
        }
    }

    private fun onPurchases(list: List<Purchase>) {
        host.launch {
            // Waits for a pending reset or revoke, so that change cannot overwrite the records
            // written from this answer.
            recordsJob?.join()
            // Every purchase is cached by token, pending ones included, but only purchased ones
            // become records. A purchase with two SKUs gives two records with the same token.
            list.forEach { storePurchases[it.purchaseToken] = it }
            val records = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .flatMap { purchase -> purchase.skus.map { toRecord(purchase, it) } }
            // The comparison runs inside this coroutine's scope.
            CompareWithDatabaseCoroutine(this@BillingManager, records).also { it.scope = this }.run()
            updateProStatus()
            notifyChanged()
        }
    }

    /**
     * A SKU is a subscription when the store listed it under subscriptions or its id marks it as
     * one.
     */
    private fun isSubscriptionSku(sku: String) =
        sku in subscriptionSkus || getProductType(sku) == ProductType.PRO_SUB

    private fun toRecord(purchase: Purchase, sku: String): PurchaseRecord {
        val subscription = isSubscriptionSku(sku)
        var flags = FLAG_PURCHASED
        flags = flags or if (subscription) FLAG_SUBSCRIPTION else FLAG_LIFETIME
        if (purchase.isAutoRenewing) flags = flags or FLAG_AUTO_RENEWING
        // The record stores the purchase token as productId, the purchase time in expiryTime, the
        // order id (empty when absent) as signature, and no server token yet. An auto-renewing
        // subscription gets flags 1 or 2 or 8 = 11; a lifetime product gets 1 or 16 = 17.
        return PurchaseRecord(purchase.purchaseToken, sku, purchase.purchaseTime, purchase.orderId ?: "", null, flags)
    }

    /**
     * Compares the store's purchases with the stored records: a subscription the store no longer
     * reports stops counting. True when a store purchase still waits for the server's check.
     */
    fun checkActivePurchases(purchases: List<PurchaseRecord>): Boolean {
        // Records are matched to the given purchases by productId, which holds the purchase token.
        val stored = repository.getAll()
        val storeTokens = purchases.map { it.productId }.toSet()
        if (billingClient.isReady) {
            // Only while the store is reachable does a stored subscription it no longer reports
            // lose FLAG_PURCHASED, which stops it from counting for pro.
            stored.filter { it.isSubscription() && it.isPurchased() && it.productId !in storeTokens }
                .forEach { repository.updateFlags(it.sku, it.flags and FLAG_PURCHASED.inv()) }
        }
        // A record counts as confirmed once it holds the server's token. The result is true when
        // any given purchase lacks one.
        val confirmed = stored.filter { it.jwt != null }.map { it.productId }.toSet()
        return purchases.any { it.productId !in confirmed }
    }

    // ========== Server ==========

    /**
     * Sends [request] to the server. Any answer but a success, and any transport failure, is a
     * [ServerConnectionException].
     */
    @Throws(ServerConnectionException::class)
    fun executeRequest(request: Request): Response {
        val response = try {
            // execute blocks the calling thread until the answer arrives or the timeouts expire.
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Only the path goes into the message, not the host or the query.
            throw ServerConnectionException("Request to ${request.url.encodedPath} failed", e)
        }
        if (!response.isSuccessful) {
            // The body of a failed answer is closed here; a successful response must be closed by
            // the caller.
            response.close()
            throw ServerConnectionException("Server answered ${response.code} to ${request.url.encodedPath}")
        }
        return response
    }

    /** Has the server check every store purchase that is not confirmed yet. */
    fun startVerification() {
        // A pass already running is not started again; purchases that arrive during it wait for
        // the next call.
        if (verifyJob?.isActive == true) return
        verifyJob = host.launch {
            // Waits for the last record change, so a reset or revoke is seen before the confirmed
            // set is read.
            recordsJob?.join()
            val confirmed = withContext(Dispatchers.IO) {
                repository.getAll().filter { it.jwt != null }.map { it.productId }.toSet()
            }
            // Only purchased store purchases whose token has no stored server token are sent;
            // pending ones wait until the store reports them as purchased.
            val waiting = storePurchases.values
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.purchaseToken !in confirmed }
                .flatMap { purchase -> purchase.skus.map { toRecord(purchase, it) } }
            // With nothing to check, the flags and callbacks are left as they are.
            if (waiting.isEmpty()) return@launch
            verifying = true
            notifyChanged()
            // Purchases are checked one after another in this coroutine, each waiting for the one
            // before it.
            waiting.forEach { ProcessPurchaseCoroutine(this@BillingManager, it).also { c -> c.scope = this }.run() }
            verifying = false
            updateProStatus()
            notifyChanged()
        }
    }

    /**
     * Sends one purchase to the server. Only a token the server issued for this client confirms
     * it: then the record is stored with the token and the purchase is acknowledged. A refusal
     * shows that the purchase was not completed; an unreachable server is tried again later.
     */
    suspend fun validatePurchase(record: PurchaseRecord) {
        // The record's productId is the purchase token; a purchase no longer in the cache is
        // skipped.
        val purchase = storePurchases[record.productId] ?: return
        val info = PurchaseHolder(purchase)
        try {
            // The request runs on the IO dispatcher. A null token is treated as a refusal with
            // code 1 and an HTTP 401 cause.
            val jwt = withContext(Dispatchers.IO) {
                JwtRequester.requestValidJwt(json, httpClient, info, purchase.signature, licenseClient)
            } ?: throw PVException(1, info, HttpException(401))
            // The confirmed record copies every field and adds the token.
            val confirmed = PurchaseRecord(record.productId, record.sku, record.expiryTime, record.signature, jwt, record.flags)
            withContext(Dispatchers.IO) {
                // A subscription is passed in both lists; a lifetime product only in the first.
                RestorePurchasesCoroutine(
                    this@BillingManager, listOf(confirmed),
                    if (confirmed.isSubscription()) listOf(confirmed) else emptyList()
                ).run()
            }
            // Acknowledging comes after the record is stored, so a confirmed purchase is kept even
            // when acknowledging fails.
            if (!purchase.isAcknowledged) acknowledge(purchase)
            verificationFailed = false
            serverUnreachable = false
        } catch (e: PVException) {
            repository.trackFailure()
            LauncherUtils.logException(e)
            // Code 0 means the server could not be reached, so the check is retried after the
            // retry policy's backoff. Any other code is a refusal: the error dialog is shown and
            // there is no retry here.
            if (e.code == 0) {
                serverUnreachable = true
                host.launch {
                    retryPolicy.awaitBackoff()
                    serverUnreachable = false
                    startVerification()
                }
            } else {
                verificationFailed = true
                onPurchaseRefused()
            }
        }
        // The status and callbacks are updated after success and failure alike.
        updateProStatus()
        notifyChanged()
    }

    private suspend fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The AcknowledgeListener resumes the coroutine; a PVException thrown through it is only
        // logged.
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                billingClient.acknowledgePurchase(params, AcknowledgeListener(continuation, this, purchase))
            }
        } catch (e: PVException) {
            // The store is asked again with the next refresh.
            LauncherUtils.logException(e)
        }
    }

    /** Tells the user that the purchase was not completed. */
    private fun onPurchaseRefused() {
        host.dialogManager.showDialog(builder = PurchaseErrorHandler)
    }

    private suspend fun updateProStatus() {
        // A failed read counts as no records, so pro turns off rather than keeping its last value.
        val records = try {
            @Suppress("UNCHECKED_CAST")
            withContext(Dispatchers.IO) { QueryPurchasesCoroutine(this@BillingManager).run() as List<PurchaseRecord> }
        } catch (e: Exception) {
            LauncherUtils.logException(e, "Reading the purchases failed")
            emptyList()
        }
        var bits = 0
        for (record in records) {
            // PAST_SUBSCRIPTION is set for any stored subscription, confirmed or not, before the
            // checks below.
            if (record.isSubscription()) bits = bits or PurchaseFlags.PAST_SUBSCRIPTION
            // A record gives pro only with a server token, while still purchased, not excluded and
            // not on hold.
            if (record.jwt == null || !record.isPurchased() || record.isExcluded() || record.isOnHold()) continue
            bits = bits or PurchaseFlags.PRO
            // A subscription record that is also lifetime counts as lifetime. A confirmed
            // auto-renewing subscription ends with 1 + 2 + 8 + 32 = 43 (PRO, SUBSCRIBED,
            // AUTO_RENEWING and PAST_SUBSCRIPTION).
            bits = if (record.isSubscription() && !record.isLifetime()) {
                bits or PurchaseFlags.SUBSCRIBED or (if (record.isAutoRenewing()) PurchaseFlags.AUTO_RENEWING else 0)
            } else {
                bits or PurchaseFlags.LIFETIME
            }
        }
        // The store cache adds PENDING and ACKNOWLEDGED whatever the records say.
        for (purchase in storePurchases.values) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) bits = bits or PurchaseFlags.PENDING
            if (purchase.isAcknowledged) bits = bits or PurchaseFlags.ACKNOWLEDGED
        }
        if (verificationFailed || serverUnreachable) bits = bits or PurchaseFlags.PENDING_RETRY
        // Unchanged bits end here without telling listeners, so they hear only real changes.
        if (bits == proStatus.bits) return
        proStatus = PurchaseFlags(bits)
        // Listeners are told inside the calling coroutine.
        listeners.forEach { it.onProStatusChanged(proStatus) }
    }

    // ========== Commands ==========

    /** The last change of the stored purchases made below; the store's answers and the server check wait for it. */
    private var recordsJob: Job? = null

    /**
     * Each change waits for the one before it, so changes run in call order. The change runs on
     * the IO dispatcher, then the status is recomputed and callbacks are told.
     */
    private fun changeRecords(change: () -> Unit) {
        // The previous job is captured before recordsJob is replaced, which links the chain.
        val previous = recordsJob
        recordsJob = host.launch {
            previous?.join()
            withContext(Dispatchers.IO) { change() }
            updateProStatus()
            notifyChanged()
        }
    }

    /** Forgets the server's confirmations: pro ends until the server confirms the purchases again. */
    fun revokePro() = changeRecords {
        // Records are written back without their token and with every other field kept, so pro
        // ends at the next status update until the server confirms them again.
        repository.insertAll(repository.getAll().filter { it.jwt != null }
            .map { PurchaseRecord(it.productId, it.sku, it.expiryTime, it.signature, null, it.flags) })
    }

    /** Deletes the stored purchases and asks the store for them again. */
    fun resetPurchases() {
        // The cache is cleared at once. The store answers that refresh brings wait for the
        // deletion through recordsJob, so they are written after it.
        storePurchases.clear()
        changeRecords { repository.deleteAll() }
        refresh()
    }

    /** Excludes stored purchases from pro: those the server has not confirmed when [invalidOnly], else all. */
    fun ignorePurchases(invalidOnly: Boolean) = changeRecords {
        // With invalidOnly, only records without a server token are marked excluded, and
        // updateProStatus skips excluded records.
        repository.getAll().filter { !invalidOnly || it.jwt == null }
            .forEach { repository.addFlags(it.productId, FLAG_EXCLUDED) }
    }

    /** Shows the stored purchases, with the order number, product and time of each. */
    fun showPurchaseHistory(activity: Activity) {
        host.launch {
            val records = withContext(Dispatchers.IO) { repository.getAll() }
            val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Each entry shows the order id, then the product and the stored purchase time;
            // entries are separated by a blank line.
            val text = if (records.isEmpty()) activity.getText(R.string.purchase_history_empty) else
                records.joinToString("\n\n") { "${it.signature}\n${it.sku} - ${format.format(Date(it.expiryTime))}" }
            host.dialogManager.showDialog {
                setTitleRes(R.string.purchase_history_title)
                setMessage(text)
            }
        }
    }

    // ========== Promotion ==========

    fun getPromotion(showBadge: Boolean): Promotion = Promotion(showBadge)

    /**
     * The badge is shown when the item is not enabled.
     */
    fun buildPurchaseItem(isEnabled: Boolean): Promotion = Promotion(!isEnabled)

    fun openProActivity(view: View?) {
        // A view's context is preferred; the host's context is used when there is no view.
        val context = view?.context ?: host.context
        val intent = Intent().setClassName(context, PRO_ACTIVITY)
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Offers Pro: the purchase page. */
    fun startBuy() = openProActivity(null)

    fun openSubscriptionManagement() {
        // Opens the store's subscriptions page for this app's package in a new task.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?package=${host.context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.context.startActivity(intent)
    }

    companion object {
        const val KEY_SERVER_URL = "dralalio.launcher.key.BILLING_SERVER_URL"
        const val PROPERTY_SERVER_URL = "dralalio.launcher.billingServer"
        // The bits of PurchaseRecord.flags
        private const val FLAG_PURCHASED = 1
        private const val FLAG_SUBSCRIPTION = 2
        private const val FLAG_AUTO_RENEWING = 8
        private const val FLAG_LIFETIME = 16
        private const val FLAG_EXCLUDED = 128

        private const val PRO_ACTIVITY = "dralalio.launcher.purchase.ui.PurchaseProActivity"
    }
}

/** The purchase model of the purchase coroutines is the billing manager. */
typealias PurchaseModel = BillingManager

/** The billing result as text, for the log. */
internal fun BillingResult.format(): String = LauncherUtils.formatBillingResult(this)
