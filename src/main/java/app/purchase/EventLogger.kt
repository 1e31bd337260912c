/*
 * Sends launcher usage events to Firebase Analytics and keeps the analytics opt-in flag in
 * SharedPreferences. The instance registers itself as a preference listener at construction, so a
 * write to the analytics key reaches applyCollectionEnabled, which switches Analytics and
 * Crashlytics collection. logLaunch also stores a LaunchEvent through the database DAO on the IO
 * dispatcher. The per-instance field lastOpenActionTime throttles logOpenAction.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.NotificationInfo
import dralalio.launcher.widget.WidgetTile
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventLogger(context: Context, private val prefs: SharedPreferences) : SharedPreferences.OnSharedPreferenceChangeListener {
	private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
	/**
	 * Holds the time before which open_action is suppressed, not the time it was last logged.
	 */
	private var lastOpenActionTime = 0L

	init {
		prefs.registerOnSharedPreferenceChangeListener(this)
	}

	private fun applyAnalyticsEnabled(enabled: Boolean) {
		// Logs analytics_disabled before the save, while collection is still on. Logs
		// analytics_enabled after the save, which reaches applyCollectionEnabled through the
		// listener. If the state is unchanged, only a keep-enabled choice is logged.
		if (isAnalyticsEnabled() != enabled) {
			if (!enabled) logEvent("analytics_disabled")
			saveAnalyticsPreference(enabled)
			if (enabled) logEvent("analytics_enabled")
		} else if (enabled) logEvent("analytics_keep_enabled")
	}

	/**
	 * Reads the instance id on the IO dispatcher, away from the caller's thread.
	 */
	suspend fun getAnalyticsId(): String = withContext(Dispatchers.IO) { analytics.firebaseInstanceId }

	// logs
	fun logLaunch(context: LauncherContext, item: Item, source: LaunchSource, notification: NotificationInfo? = null) {
		val date = System.currentTimeMillis()
		val config = context.config()
		val all = config.density()

		// shouldLog gates only the two analytics events; the database insert below runs on every
		// call.
		if (item.shouldLog(date)) {
			// When this config flag is true, an extra event carries the item's type value.
			if (all) {
				val bundle = Bundle().apply {
					putInt("info_type", item.type.value)
				}
				analytics.logEvent("open_action_item", bundle)
			}

			val bundle = Bundle().apply {
				putString("location", LaunchLocations.get(context, source))
			}
			analytics.logEvent("open_item", bundle)
		}

		context.launch {
			withContext(Dispatchers.IO) {
				val event = LaunchEvent(date, item.type, 1L)
				try {
					context.database().dao().insert(event)
				} catch (e: Exception) {
					// storing the launch is best-effort
				}
			}
		}
	}

	fun logQuickReplySent(packageName: String?) {
		// The package name only decides whether the event is sent; it is not put in the bundle.
		if (!TextUtils.isEmpty(packageName)) analytics.logEvent("quick_reply_sent", Bundle())
	}

	fun logWidgetAdd(item: WidgetTile?) {
		if (item != null) {
			val bundle = Bundle().apply {
				putString("widget_component", item.widgetHolder.component.flattenToShortString())
			}
			analytics.logEvent("widget_add", bundle)
		}
	}

	fun logShortcutAdd(details: ShortcutDetails) {
		// The event name comes from the mapper; a null mapping logs nothing.
		DetailsKeyMapper.toDetailsKey(details)?.let { analytics.logEvent(it, Bundle()) }
	}

	fun logAddedToFavorites(source: Int) {
		val bundle = Bundle().apply {
			putInt("value", source)
		}
		analytics.logEvent("added_to_favorites", bundle)
	}

	fun logSearch(search: String?) {
		if (!TextUtils.isEmpty(search)) {
			val bundle = Bundle().apply {
				putString("search_term", search)
			}
			analytics.logEvent("search", bundle)
		}
	}

	fun logEvent(key: String) = analytics.logEvent(key, Bundle())

	/** A row of the details popup was tapped: its action is logged, before the action runs. */
	fun recordAction(action: DetailAction) = logEvent("details_" + action.name.lowercase())

	// logged at most once every three minutes
	fun logOpenAction() {
		val current = System.currentTimeMillis()
		val time = 180_000L

		// For example, a call at t=1000 logs and sets 181000. A call at 100000 is skipped, and one
		// at 181001 logs again.
		if (current > lastOpenActionTime) {
			lastOpenActionTime = current + time

			val bundle = Bundle()
			analytics.logEvent("open_action", bundle)
		}
	}

	fun logNotifDialogNeutral() = analytics.logEvent("notif_dialog_neutral", Bundle())

	// preferences
	fun saveAnalyticsPreference(flag: Boolean) = prefs.edit().putBoolean("dralalio.launcher.key.ANALYTICS", flag).apply()
	/**
	 * Only the analytics key reacts. A null key falls to the else branch.
	 */
	override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) = when (key) {
		"dralalio.launcher.key.ANALYTICS" -> applyCollectionEnabled(isAnalyticsEnabled())
		else -> {}
	}

	/**
	 * A missing key counts as enabled.
	 */
	fun isAnalyticsEnabled(): Boolean = prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)
	fun logNotifDialogChoice(flag: Boolean) = analytics.logEvent(if (flag) "notif_dialog_positive" else "notif_dialog_negative", Bundle())
	private fun applyCollectionEnabled(flag: Boolean) {
		analytics.setAnalyticsCollectionEnabled(flag)
		try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(flag)
		} catch (e: RuntimeException) {
			// No Crashlytics in this process (no Firebase project is configured), so there is
			// nothing to switch; as in LauncherUtils.logException, only the log is left.
			android.util.Log.w("EventLogger", "Crashlytics not switched: ${e.message}")
		}
	}

	// dialogs
	fun showAnalyticsDialog(host: DialogHost) {
		val context = host.context
		val info = context.getString(R.string.concatenation_newline, context.getString(R.string.dialog_analytics_beta_info), context.getString(R.string.dialog_analytics_text))

		host.dialogManager.showDialog {
			val builder = this
			builder.setTitleRes(R.string.pref_analytics)

			builder.setMessage(info)

			// The labels follow the state read when the dialog is built. When enabled they read
			// keep-enabled and disable; otherwise enable and keep-disabled.
			val buttonRes = if (isAnalyticsEnabled()) R.string.button_keep_enabled else R.string.button_enable
			builder.setButtonsRes(buttonRes) { _, _ -> applyAnalyticsEnabled(true) }

			val isEnabled = isAnalyticsEnabled()
			val buttonRes2 = if (isEnabled) R.string.button_disable else R.string.button_keep_disabled
			// The positive button turns analytics off, and the other button turns it on.
			builder.setPositiveButtonRes(buttonRes2) { _, _ -> applyAnalyticsEnabled(false) }
		}
	}

	companion object
}
