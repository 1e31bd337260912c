/*
 * Connects the launcher to the Sesame app through SesameFrontend and hides every Sesame feature
 * behind one gate, isAvailable, which needs a requested connection, a bound report from Sesame,
 * and Pro status. Connection is only requested through updateConnection, which needs Sesame
 * installed, Pro, and the permission flag set. The app tracker listener and Pro status changes
 * re-run that check and re-send the two tutorial prompts. shouldShowTutorial decides whether each
 * prompt appears, and createTutorialCard builds the card that opens the dialog. The dialog's
 * enable path sends an async request whose callback stores flags, reconnects and refreshes the
 * preference.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.purchase.AppTracker
import app.purchase.BillingManager
import app.purchase.ChannelKind
import androidx.core.content.ContextCompat
import app.purchase.ErrorHandler
import app.purchase.Fingerprint
import app.purchase.ModelObserver
import app.purchase.PackageUserKey
import app.purchase.WidgetHost
import dralalio.launcher.R
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.shortcut.LauncherShortcut
import dralalio.launcher.shortcut.ShortcutInfo4
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.SwitchCaseException
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference as rS92UTH8KNqFZBCk2PzmdUkbomr7S
import java.lang.ref.WeakReference
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SesameIntegration(
    private val container: ServiceContainer,
    tracker: AppTracker,
) : SesameInitOnComplete, BillingManager.PurchaseListener, ModelObserver {

    /**
     * Whether a connection to Sesame has been requested.
     */
    private var connected = false

    /**
     * Whether Sesame reported the connection as established.
     */
    private var bound = false

    /**
     * Starts or stops the connection to Sesame.
     */
    private fun setConnected(enabled: Boolean) {
        // A repeated value is ignored, so init or disconnect runs only on a real change; two
        // updateConnection calls that both compute true call init once.
        if (enabled == connected) return
        connected = enabled
        if (enabled) {
            // This object is passed as the init callback, so Sesame's onConnect and onDisconnect
            // set bound.
            SesameFrontend.init(context, this)
        } else {
            SesameFrontend.disconnect(context)
        }
    }

    /**
     * Whether the Sesame launcher integration is available.
     */
    val isAvailable: Boolean get() = connected && bound && container.storage.proStatus.isPro

    // App tracking

    private val appListener = object : AppTracker.AppListener("ninja.sesame.app.edge") {
        // The base call comes first; updateConnection and both prompts then read isPending through
        // isSesameInstalled.
        override fun clearPending() {
            super.clearPending()
            // Both stored flags are reset, so shouldShowTutorial can offer each prompt again once
            // the package is marked pending later. Each edit is made only when the flag is set.
            if (isPermissionSeen) prefs().edit { putBoolean(KEY_SESAME_PERMISSION_SEEN, false) }
            if (isPromotionDismissed) setPromotionDismissed(false)
            updateConnection()
            registerPromoPrompt()
            registerPermissionPrompt()
        }

        // Even with Sesame present, no connection starts until the permission flag is set, because
        // updateConnection requires it.
        override fun markPending() {
            super.markPending()
            updateConnection()
            registerPromoPrompt()
            registerPermissionPrompt()
        }
    }

    /**
     * This block comes after appListener's initializer, so the listener object already exists when
     * it is handed to the tracker.
     */
    init {
        container.storage.addListener(this)
        tracker.addListener(appListener)
    }

    /**
     * Taken from the tracker's pending flag for the package named in appListener.
     */
    private val isSesameInstalled: Boolean get() = appListener.isPending

    // Permission prompts

    private val isPermissionSeen: Boolean get() {
        // Reads false when the key was never written.
        return prefs().getBoolean(KEY_SESAME_PERMISSION_SEEN, false)
    }

    private fun setPermissionSeen(seen: Boolean) {
        prefs().edit { putBoolean(KEY_SESAME_PERMISSION_SEEN, seen) }
    }

    private val isPromotionDismissed: Boolean get() {
        return prefs().getBoolean(KEY_SESAME_PROMOTION_DISMISSED, false)
    }

    private fun setPromotionDismissed(seen: Boolean) {
        prefs().edit { putBoolean(KEY_SESAME_PROMOTION_DISMISSED, seen) }
    }

    private fun prefs(): SharedPreferences = container.prefs

    // Accessors

    val context: Context get() = container.context

    /**
     * Whether the integration is enabled in Sesame.
     */
    val isIntegrationOn: Boolean get() {
        // Unlike isIntegrationEnabled, this also requires bound, so it stays false until Sesame
        // reports the connection.
        return isAvailable && SesameFrontend.getIntegrationState(context)
    }

    val isIntegrationEnabled: Boolean get() {
        // Does not need bound, so it can be true right after a connection is requested. The dialog
        // and requestIntegrationState compare against this value.
        return connected && container.storage.proStatus.isPro &&
            SesameFrontend.getIntegrationState(context)
    }

    // Actions

    /**
     * Launches the [intent], adding the package auth token.
     */
    fun launchIntent(intent: Intent) {
        // Every action below returns silently when the integration is unavailable.
        if (!isAvailable) return
        // The token is added before startActivity, so the started intent carries it.
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    /**
     * Creates an intent to configure the [item].
     */
    fun getAppConfigIntent(item: PackageUserKey): Intent? {
        // Only the current user's apps get an intent; items of other profiles get null.
        return if (isAvailable && container.userCache.isCurrentUser(item.user)) {
            SesameFrontend.createAppConfigIntent(item.packageName)
        } else {
            null
        }
    }

    /**
     * Runs the [shortcut] action.
     */
    fun runShortcutAction(shortcut: SesameShortcut) {
        if (!isAvailable) return
        // The actions are passed as their ids; a false result shows a generic error instead of
        // failing silently.
        if (!SesameFrontend.runAction(context, shortcut.actions.map { it.id })) {
            ErrorHandler.showUnknownError(context)
        }
    }

    /** Takes the [shortcut] out of Sesame's shortcuts. */
    fun removeShortcut(shortcut: SesameShortcut) {
        if (!isAvailable) return
        SesameFrontend.removeShortcut(context, shortcut)
    }

    /**
     * Searches Sesame for the [query].
     */
    fun search(query: String, callback: SuggestOnComplete?): SearchResults? {
        // Each new search lifts the block. Example: after clearQuery("ab"), search("ab") sets this
        // to null, so its results are delivered again.
        clearedQuery = null
        return if (isAvailable) {
            // A non-null callback is wrapped in Delivery so that results for a query the page left
            // are dropped; a null callback stays null.
            SesameFrontend.search(query, 0, 8, true, callback?.let { Delivery(it) }, 4)
        } else {
            null
        }
    }

    /** The query the search page left ([clearQuery]): Sesame's results for it that come after are not handed on. */
    @Volatile private var clearedQuery: String? = null

    /**
     * The mark lasts until the next search call resets it.
     */
    fun clearQuery(query: String) {
        clearedQuery = query
    }

    private inner class Delivery(private val callback: SuggestOnComplete) : SuggestOnComplete {
        override fun onComplete(results: SearchResults) {
            // Results are dropped only when their term equals the marked query. After
            // clearQuery("cat"), a late result for "cat" is dropped and one for "ca" is passed on.
            // The field is @Volatile, so this read sees clearQuery's write whichever thread runs
            // it.
            if (results.queryTerm != clearedQuery) callback.onComplete(results)
        }
    }

    /** Gets the recently-launched app shortcuts. */
    fun getRecentShortcuts(): List<SesameShortcut> {
        // Empty list, not null, when unavailable.
        return if (isAvailable) {
            SesameFrontend.getRecentAppShortcuts(null, true, 3)
        } else {
            listOf()
        }
    }

    /**
     * Gets all recent app shortcuts.
     */
    fun getRecentAppShortcuts(): List<SesameShortcut> {
        return if (isAvailable) {
            SesameFrontend.getRecentAppShortcuts(null, true, 512)
        } else {
            listOf()
        }
    }

    /**
     * Gets all recent shortcuts for the [component].
     */
    fun getRecentComponentShortcuts(component: ComponentName?): List<SesameShortcut> {
        return if (isAvailable) {
            SesameFrontend.getRecentComponentShortcuts(component, true, 8)
        } else {
            listOf()
        }
    }

    /**
     * @return the ids of the apps recently used in Sesame.
     */
    val recentShortcutIds: List<Int> get() {
        // Entries are dropped at each step: no component name, a string that does not parse as a
        // ComponentName, or no matching app row. The result can therefore be shorter than the list
        // Sesame returned.
        if (!isAvailable) {
            return listOf()
        }
        // The lookup below uses the current user's serial, so only apps of this profile yield ids.
        val recentApps = SesameFrontend.getRecentApps(4)
        val time = System.currentTimeMillis()
        return recentApps
            .mapNotNull { it.componentName }
            .mapNotNull { ComponentName.unflattenFromString(it) }
            .mapNotNull { componentName ->
                // The app's id in the item model (its row in the app table).
                container.database.appDao().findIdByPath(
                    componentName.packageName,
                    componentName.className,
                    container.userCache.mySerial,
                )
            }
    }

    // Dialogs

    class LearnMoreSpan(private val context: Context) : ClickableSpan() {

        override fun onClick(v: View) {
            // Opens the same help page as the dialog's learn-more button.
            IntentLauncher.openUrl(context, SESAME_HELP_URL)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Styles the span as a blue underlined link.
            ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            ds.isUnderlineText = true
        }
    }

    private fun showIntegrationDialog(
        /** Whether to enable the integration. */
        enable: Boolean,
        weakRef: WeakReference<rS92UTH8KNqFZBCk2PzmdUkbomr7S>?,
    ) {
        // These values are read once, when the dialog is built; the buttons act on these snapshots
        // even if the state changes while the dialog is open.
        val isOn = isIntegrationEnabled
        val context = context
        val isProUnlocked = container.storage.proStatus.isPro
        container.dialogManager.showDialog {
            setTitleRes(R.string.pref_sesame_integration)
            setSecondaryIconRes(R.drawable.sesame_x_niagara)
            // Installed: the explanation, a clickable learn-more span and, for Pro users who are
            // enabling, the permission text.
            if (isSesameInstalled) {
                val explanation = context.getText(R.string.sesame_integration_explanation)
                val learnMore = LearnMoreSpan(context)
                val message = SpannableStringBuilder().apply {
                    append(explanation)
                    appendLine()
                    append(context.getText(R.string.button_learn_more), learnMore, 0)
                    if (isProUnlocked && enable) {
                        appendLine()
                        append(context.getText(R.string.sesame_integration_permission))
                        append(" ")
                        append(context.getText(R.string.sesame_integration_press_home_enabled))
                    }
                }
                setMessage(message, true)
                // Pro users get keep-enabled or enable. Without Pro, no positive button is set
                // here; setParams receives the storage with isEnabled = false.
                when {
                    isProUnlocked -> {
                        if (isOn) {
                            setPositiveButtonRes(R.string.button_keep_enabled)
                        } else {
                            setPositiveButtonRes(R.string.button_enable) { _, _ ->
                                setIntegrationState(true, weakRef)
                            }
                        }
                    }
                    else -> setParams(container.storage, isEnabled = false)
                }
            } else {
                // Not installed: only the explanation and a button to the help page.
                setMessageRes(R.string.sesame_integration_explanation)
                setPositiveButtonRes(R.string.button_learn_more) { _, _ ->
                    IntentLauncher.openUrl(context, SESAME_HELP_URL)
                }
            }
            // The negative button disables when the integration is on. Otherwise it marks the
            // prompt that matches Pro status as handled and re-sends that prompt, so
            // shouldShowTutorial returns false for it.
            if (isOn) {
                setNegativeButtonRes(R.string.button_disable) { _, _ ->
                    setIntegrationState(false, weakRef)
                }
            } else {
                setNegativeButtonRes(R.string.button_keep_disabled) { _, _ ->
                    if (isProUnlocked) {
                        setPermissionSeen(true)
                        registerPermissionPrompt()
                    } else {
                        setPromotionDismissed(true)
                        registerPromoPrompt()
                    }
                }
            }
        }
    }

    /**
     * Configure the Sesame integration with an async request to Sesame.
     * Once done, refreshes the preference held by [weakRef], if any.
     */
    private fun setIntegrationState(
        enable: Boolean,
        weakRef: WeakReference<rS92UTH8KNqFZBCk2PzmdUkbomr7S>?,
    ) {
        // The result arrives later through the callback; nothing changes locally until then.
        SesameFrontend.setIntegrationState(context, enable, object : IntegrationOnComplete {
            override fun onComplete(isAccessGranted: Boolean) {
                // A denied request leaves every flag and the connection as they were.
                if (!isAccessGranted) return
                // Enabling turns on home search and sets the permission flag. With Sesame
                // installed and Pro, that flag lets updateConnection below request the connection.
                if (enable) {
                    container.prefs.edit {
                        putBoolean(KEY_HOME_SEARCH, true)
                    }
                    setPermissionSeen(true)
                }
                // Re-sent so the permission card is checked again against the new flag.
                registerPermissionPrompt()
                updateConnection()
                // The preference may already be gone; if it is still held, its checked state is
                // recomputed after updateConnection and it is rebound.
                weakRef?.get()?.let { preference ->
                    preference.checked = isIntegrationEnabled
                    preference.requestRebind()
                }
            }
        })
    }

    // Util

    fun updateConnection() {
        // Example: installed and Pro but the permission flag is unset gives false, so an open
        // connection is dropped.
        setConnected(isSesameInstalled && container.storage.proStatus.isPro && isPermissionSeen)
    }

    private fun registerPromoPrompt() {
        // This object is passed as the observer, so its shouldShowTutorial decides whether the
        // card shows.
        container.channelManager.sendTutorial(ChannelKind.SESAME_PRO_PROMOTION, this)
    }

    private fun registerPermissionPrompt() {
        container.channelManager.sendTutorial(ChannelKind.SESAME_PERMISSION_PROMPT, this)
    }

    // SesameInitOnComplete implementation

    override fun onConnect() {
        // Together with connected and Pro, this completes isAvailable.
        bound = true
    }

    override fun onDisconnect() {
        bound = false
    }

    // ModelObserver and PurchaseListener implementation

    override fun shouldShowTutorial(kind: ChannelKind): Boolean {
        // Both prompts need Sesame installed. Promotion is for non-Pro users who have not
        // dismissed it; the permission prompt is for Pro users who have not seen it. Other kinds
        // throw, because this class only sends these two.
        return when (kind) {
            ChannelKind.SESAME_PRO_PROMOTION -> {
                isSesameInstalled && !isPromotionDismissed &&
                    !container.storage.proStatus.isPro
            }
            ChannelKind.SESAME_PERMISSION_PROMPT -> {
                isSesameInstalled && !isPermissionSeen &&
                    container.storage.proStatus.isPro
            }
            else -> throw SwitchCaseException(kind)
        }
    }

    /**
     * A Pro change flips which of the two prompts applies and whether updateConnection may
     * connect.
     */
    override fun onProStatusChanged(flags: BillingManager.PurchaseFlags) {
        registerPermissionPrompt()
        registerPromoPrompt()
        updateConnection()
    }

    override fun createTutorialCard(builder: Fingerprint.Data): Fingerprint {
        // The title follows the prompt kind; other kinds throw, as in shouldShowTutorial.
        val title = when (val kind = builder.model().kind()) {
            ChannelKind.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
            ChannelKind.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
            else -> throw SwitchCaseException(kind)
        }
        // Opening from a prompt always asks to enable, and there is no preference to refresh
        // afterwards.
        // The card's one button (the "more" button of the original card) opens the dialog.
        return Fingerprint(
            builder,
            titleRes = title,
            iconRes = R.drawable.ic_sesame_24dp,
        ) { _, _ ->
            showIntegrationDialog(enable = true, null)
        }
    }

    // Shortcuts

    fun createLauncherShortcut(host: WidgetHost, shortcut: SesameShortcut): ShortcutInfo4? {
        // Null when the shortcut feature flag is off or Sesame returns no shortcut info.
        if (!FeatureFlags.shortcutsSupported) return null
        val shortcutInfo = SesameFrontend.getShortcutInfo(context, shortcut) ?: return null
        return LauncherShortcut(container, host, shortcutInfo)
    }

    /**
     * Requests an integration state change from the user.
     * Returns true if the state already matched and no change is necessary.
     * Otherwise, shows a dialog and refreshes [weakRef] once the state changes.
     */
    fun requestIntegrationState(
        enable: Boolean,
        weakRef: rS92UTH8KNqFZBCk2PzmdUkbomr7S?,
    ): Boolean {
        // Example: enable = true while already enabled returns true with no dialog.
        if (isIntegrationEnabled == enable) return true
        // Wrapped in a WeakReference, so the pending async callback holds the preference only
        // weakly.
        showIntegrationDialog(enable, weakRef?.let(::WeakReference))
        return false
    }

    companion object
}

/**
 * Help page opened by the learn-more span and by the learn-more button.
 */
private const val SESAME_HELP_URL = "https://docs.example/article/20-sesame-integration"

/**
 * Preference key for the permission flag that gates the connection and the permission prompt.
 */
private const val KEY_SESAME_PERMISSION_SEEN = "dralalio.launcher.key.SESAME_PERMISSION_SEEN"

/**
 * Preference key for the dismissed promotion flag, set from the dialog by non-Pro users.
 */
private const val KEY_SESAME_PROMOTION_DISMISSED = "dralalio.launcher.key.SESAME_PROMOTION_DISMISSED"

/**
 * Preference key set to true when Sesame grants the enable request.
 */
private const val KEY_HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
