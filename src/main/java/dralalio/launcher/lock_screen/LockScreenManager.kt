/*
 * Decides how a launcher gesture locks the screen: through an accessibility service, or, when that
 * support is built out, by sending the power key event through a root shell. Two cached flags,
 * read from shared preferences at construction, choose the path. The class registers itself as a
 * preference listener so that later writes refresh them. tryLock is the entry point: it checks the
 * flags, runs the chosen path and falls back to dialogs that lead to accessibility settings, a
 * help page or a manufacturer page.
 */
package dralalio.launcher.lock_screen

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import app.purchase.ErrorHandler
import app.purchase.LauncherUtils
import app.purchase.RootChecker
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.util.BuildFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PackageUtils
import dralalio.launcher.util.IntentLauncher
import com.topjohnwu.superuser.Shell
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockScreenManager(
	private val host: DialogHost,
	private val rootChecker: RootChecker,
) : SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These mirror preferences and change only through onSharedPreferenceChanged or
	 * determineUseWorkaroundAutomatically.
	 */
	private var lockScreenActionEnabled = readLockScreenActionEnabled()
	private var useWorkaround = readUseWorkaround()

	init {
		host.prefs.registerOnSharedPreferenceChangeListener(this)
	}

	private fun readUseWorkaround() =
		host.prefs.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)

	private fun readLockScreenActionEnabled() =
		host.prefs.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)

	/**
	 * Reads the secure setting that lists enabled accessibility services, so it can be true while
	 * the service has no running instance yet.
	 */
	private fun isAccessibilityServiceEnabled(): Boolean =
		LauncherUtil.isComponentEnabledInSettings(host.context, LockScreenService::class.java, "enabled_accessibility_services")

	private fun showAccessibilityDialog() {
		host.dialogManager.showDialog {
			setTitleRes(R.string.accessibility_service_disabled)
			setIconRes(R.mipmap.ic_launcher, false)
			setMessageRes(R.string.accessibility_service_summary, true)
			// The button turns the workaround preference off only while it is on, then opens
			// settings only if the service is still not enabled.
			setButtonsRes(R.string.title_change_settings) { _, _ ->
				if (useWorkaround) {
					disableWorkaround()
				}
				if (!isAccessibilityServiceEnabled()) {
					openAccessibilitySettings()
				}
			}
		}
	}

	private fun showBrokenDialog() {
		val context = host.context
		host.dialogManager.showDialog {
			setTitleRes(R.string.accessibility_service_broken_title)
			// The link is resolved when the dialog is built, not when the button is pressed.
			val link = NotificationDialogs.ManufacturerHelp.getManufacturerUrl(context)
			val launcherName = context.getString(R.string.app_name_untranslated)
			setMessage("${context.getString(R.string.dialog_notifications_broken_text_link, "dontkillmyapp.com", launcherName)}\n(${context.getString(R.string.dialog_notifications_broken_text_restart)})", true)
			setButtonsRes(R.string.dialog_notifications_broken_button_link) { _, _ ->
				IntentLauncher.openUrl(context, link)
			}
		}
	}

	private fun openAccessibilitySettings() {
		val context = host.context

		val i = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
		LauncherUtils.setLaunchFlags(i)
		try {
			context.startActivity(i)
		} catch (e: ActivityNotFoundException) {
			ErrorHandler.showActivityNotFound(context)
			ErrorHandler.showErrorAndLog(context, e)
		}
	}

	/**
	 * Returns true when a lock path took the request, even if it later fails and shows a dialog.
	 * Returns false when the action is off or no path applies. Example: action enabled, workaround
	 * on, no root gives false.
	 */
	fun tryLock(): Boolean {
		if (!lockScreenActionEnabled) {
			return false
		}

		if (!useWorkaround || rootChecker.rootAccess().isRootAvailable) {
			if (useWorkaround) {
				// Runs on the host's coroutine scope, so tryLock returns true before the shell
				// result arrives.
				host.launch {
					// Sends the power key event through a root shell
					val success = suspendCoroutine<Boolean> { continuation ->
						Shell.cmd("input keyevent 26").submit { result ->
							continuation.resume(result.isSuccess)
						}
					}
					// A failed shell command leads to the accessibility dialog on builds with the
					// service, and otherwise to the root-denied dialog.
					if (!success) {
						if (isAvailable) {
							showAccessibilityDialog()
						} else {
							showRootDeniedDialog()
						}
					}
				}
				return true
			} else if (isAvailable && BuildFlags.LOCK_SCREEN_SUPPORT_ENABLED) {
				val instance = LockScreenService.instance
				// A null instance while settings list the service means the system has not bound
				// it, so the broken-service dialog replaces the settings prompt.
				if (instance == null) {
					if (isAccessibilityServiceEnabled()) {
						showBrokenDialog()
					} else {
						showAccessibilityDialog()
					}
				} else {
					if (!instance.lockScreen()) {
						ErrorHandler.showShortcutError(host.context)
					}
				}
				return true
			}
		}

		return false
	}

	private fun showRootDeniedDialog() {
		host.dialogManager.showDialog {
			setTitleRes(R.string.root_access_denied)
			setMessageRes(R.string.root_access_denied_lock_screen_text, true)
			setButtonsRes(R.string.button_help) { _, _ ->
				IntentLauncher.openUrl(host.context, "https://help.app.example/article/73-lock-screen-on-older-android-versions")
			}
		}
	}

	/**
	 * Sets only the in-memory flag, and a later change to the workaround preference replaces it.
	 * Builds with the service never use the workaround. An enabled action without the service
	 * always does. Otherwise any installed package from the list decides.
	 */
	suspend fun determineUseWorkaroundAutomatically() {
		if (isAvailable) {
			if (useWorkaround) {
				useWorkaround = false
			}
		} else if (lockScreenActionEnabled) {
			if (!useWorkaround) {
				useWorkaround = true
			}
		} else {
			val rootApps = listOf(  //list of root apps. if one of these is installed, then we assume the user has root access
				"com.topjohnwu.magisk",
				"eu.chainfire.supersu",
				"com.keramidas.TitaniumBackup",
				"me.twrp.twrpapp",
				"dev.ukanth.ufirewall",
				"com.oasisfeng.greenify",
				"org.adaway"
			)
			// Package lookups run on the IO dispatcher, and any stops at the first installed
			// package.
			val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
				rootApps.any { PackageUtils.isPackageInstalled(host.context.packageManager, it) }
			}
			if (hasAtLeastOneRootApp != useWorkaround) {
				useWorkaround = hasAtLeastOneRootApp
			}
		}
	}

	/**
	 * True whenever either path could work, whatever the user's enabled preference says.
	 */
	val isLockScreenActionEnabled: Boolean
		get() {
			return isAvailable || useWorkaround
		}

	/** The user says the device is rooted: the lock screen action uses the root workaround. */
	fun markRooted() {
		// The write is applied asynchronously, and the listener then updates useWorkaround.
		host.prefs.edit().putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", true).apply()
	}

	fun disableWorkaround() {
		val editor = host.prefs.edit()
		editor.putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
		editor.apply()
	}
	
	override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
		// A null key matches neither branch, so both cached values stay as they are.
		when (key) {
			"dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> {
				lockScreenActionEnabled = readLockScreenActionEnabled()
			}
			"dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> {
				useWorkaround = readUseWorkaround()
			}
		}
	}

	companion object {
		/**
		 * Fixed from the build flag when the class loads, and read by both tryLock and the
		 * companion initialiser.
		 */
		val isAvailable = BuildFlags.LOCK_SCREEN_SUPPORT_ENABLED

		init {
			// The root shell is only needed when the accessibility lock is not available
			if (!isAvailable) {
				// Runs once, when the class is first loaded, before tryLock can issue any shell
				// command.
				Shell.Config.setFlags(8)
				Shell.Config.verboseLogging(false)
			}
		}
	}
}
