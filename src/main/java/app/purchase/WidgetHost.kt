/*
 * Wraps the system LauncherApps service. It answers queries for activities and shortcuts across
 * every user profile, launches activities, app details and shortcuts, and rewrites a package's
 * pinned set. As the registered LauncherApps callback, it turns package events into change tasks
 * built by applyChanges. It also batches shortcut-change events for one second before telling the
 * listener. The host's release call unregisters the callback, so no events arrive after that.
 */
package app.purchase

// The app check again: the deferred first load's packages are available now.
import app.purchase.CheckAppsChangedTask as IconRefresher
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.Releasable
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.shortcut.LauncherShortcut
import dralalio.launcher.shortcut.ShortcutInfo4
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ShortcutEntryList
import java.util.Arrays

class WidgetHost(private val host: ServiceContainer) : LauncherApps.Callback(), Releasable {
  interface ShortcutsListener {
    fun onShortcutsLoaded(entries: ShortcutEntryList<PackageUserEntry>)
  }

  enum class ChangeType {
    ADD, REMOVE_DISABLE, REMOVE_HIDE, REMOVE_DELETE
  }

  private val context = host.context
  private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
  /**
   * Collects the shortcut-change batch that is currently open. It is null when no batch is
   * waiting, so the next event starts a new batch and a new timer.
   */
  private var pendingChanges: ShortcutEntryList<PackageUserEntry>? = null
  /**
   * Dynamic, manifest and pinned shortcuts together; most queries here use this set.
   */
  private val queryFlags = ShortcutQuery.FLAG_MATCH_DYNAMIC or
      ShortcutQuery.FLAG_MATCH_MANIFEST or
      ShortcutQuery.FLAG_MATCH_PINNED

  var listener: ShortcutsListener? = null
  /**
   * Set from outside. When true, the next onPackagesAvailable builds the refresher instead of an
   * ADD change, and clears the flag, so this happens only once per setting.
   */
  var firstLoad = false

  init {
    // Registering with the host lets the host call release(), which undoes the callback
    // registration below.
    host.registerReleasable(this)
    // Callbacks arrive on the main thread, whichever thread builds the component.
    launcherApps.registerCallback(this, Handler(android.os.Looper.getMainLooper()))
  }

  /**
   * Runs only when the shortcut host feature flag is on; otherwise shortcut changes are ignored
   * here.
   */
  override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
    super.onShortcutsChanged(packageName, shortcuts, user)
    if (FeatureFlags.shortcutHostEnabled) {
      val entries = pendingChanges ?: ShortcutEntryList()
      pendingChanges = entries
      // Changes are collected for a second before the listener is notified once
      if (entries.add(PackageUserEntry(packageName, host.userCache.getSerialNumber(user))) && entries.size == 1) {
        // The timer starts only when add returns true and the list then holds exactly one entry.
        // For example, events for packages a, b and c within one second start a single timer, and
        // one callback then receives all three.
        Handler().postDelayed({
          // If no listener is set when the timer fires, the batch is dropped. Clearing the field
          // afterwards lets the next event open a fresh batch.
          pendingChanges?.let { listener?.onShortcutsLoaded(it) }
          pendingChanges = null
        }, 1000L)
      }
    }
  }

  /**
   * Every package in the array gets the same user serial; the whole batch goes out as one change.
   */
  private fun applyPackages(packageNames: Array<out String>, user: UserHandle, changeType: ChangeType) = with(host) {
    val userSerial = userCache.getSerialNumber(user)
    val shortcutEntries = ShortcutEntryList<PackageUserEntry>(packageNames.size)
    packageNames.forEach { packageName ->
      shortcutEntries.add(PackageUserEntry(packageName, userSerial))
    }
    applyChanges(shortcutEntries, changeType)
  }

  private fun queryShortcuts(
    queryFlags: Int,
    packageName: String?,
    user: UserHandle,
    activity: ComponentName? = null,
    shortcutIds: List<String>? = null
  ) : List<ShortcutInfo4> = ShortcutQuery().run {
    // The package, activity and id filters are set only for a package query. With a null package
    // name the query covers every package of that user.
    setQueryFlags(queryFlags)
    if (packageName != null) {
      setPackage(packageName)
      setActivity(activity)
      setShortcutIds(shortcutIds)
    }
    // A SecurityException or IllegalStateException from the service yields an empty list, so
    // callers cannot tell a failure from "no shortcuts".
    val shortcuts = try {
      launcherApps.getShortcuts(this, user)
    } catch (e: SecurityException) {
      null
    } catch (e: IllegalStateException) {
      null
    }
    // Each system ShortcutInfo is wrapped in a LauncherShortcut bound to the host and to this
    // instance.
    shortcuts?.map { LauncherShortcut(host, this@WidgetHost, it) } ?: emptyList()
  }

  private fun applyChange(shortcutEntry: PackageUserEntry, changeType: ChangeType) {
    applyChanges(listOf(shortcutEntry), changeType)
  }

  /**
   * Every shortcut of every user (dynamic, manifest and pinned, as the launcher stores them).
   * FLAG_GET_KEY_FIELDS_ONLY asks only for identifying fields, so these shortcuts carry no labels
   * or icons.
   */
  val allShortcutKeys: List<ShortcutInfo4> get() =
    with(host.userCache.users) {
      // With one user the query result is returned directly; with several, each user's results are
      // appended in user order.
      if (size == 1) {
        queryShortcuts(queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY,
          null, first())
      } else {
        mutableListOf<ShortcutInfo4>().apply {
          this@with.forEach { user ->
            addAll(queryShortcuts(queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY,
              null, user))
          }
        }
      }
    }

  /**
   * No exceptions are caught here, so a failed launch propagates to the caller.
   */
  fun startActivity(appInfo: ActivityRequest, sourceBounds: Rect?, startActivityOptions: Bundle?) = with(appInfo) {
    launcherApps.startMainActivity(componentName, user, sourceBounds, startActivityOptions)
  }

  /**
   * A null package name lists launcher activities of every package. Results are combined across
   * all users in the same way as the shortcut queries.
   */
  fun getActivityList(packageName: String? = null) =
    with(host.userCache.users) {
      if (size == 1) {
        queryActivities(packageName, first())
      } else {
        mutableListOf<LauncherActivityInfo>().apply {
          this@with.forEach { user -> addAll(queryActivities(packageName, user)) }
        }
      }
    }

  /**
   * Queries only the component's package for the request's user. Returns the activity whose
   * component equals the request's, or null.
   */
  fun findActivity(appInfo: ActivityRequest) =
    appInfo.componentName.let { componentName ->
      queryActivities(componentName.packageName, appInfo.user).find { activityInfo ->
        activityInfo.componentName == componentName
      }
    }

  val allShortcuts: List<ShortcutInfo4>
    get() =  with(host.userCache.users) {
      if (size == 1) {
        queryShortcuts(queryFlags, null, first())
      } else {
        mutableListOf<ShortcutInfo4>().apply {
          this@with.forEach { user ->
            addAll(queryShortcuts(queryFlags,
              null, user))
          }
        }
      }
    }

  /**
   * The ActivityNotFoundException catch comes before the general Exception catch so it can show
   * its own message. Either way the user gets a toast rather than a crash.
   */
  fun startAppDetails(appInfo: ActivityRequest, sourceBounds: Rect?, startActivityOptions: Bundle?) = try {
    launcherApps.startAppDetailsActivity(appInfo.componentName, appInfo.user, sourceBounds, startActivityOptions)
  } catch (anfe: ActivityNotFoundException) {
    Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
  } catch (e: Exception) {
    Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
  }

  /**
   * Any failure while loading the icon yields null instead of an exception.
   */
  fun getShortcutIcon(shortcutInfo: ShortcutInfo, density: Int): Drawable? = try {
    launcherApps.getShortcutIconDrawable(shortcutInfo, density)
  } catch (e: Exception) {
    null
  }

  /**
   * A null user yields null without a query. Otherwise the query is narrowed to the single id, and
   * the first match or null is returned.
   */
  fun getShortcut(packageName: String, user: UserHandle?, shortcutId: String) = user?.let { user ->
    queryShortcuts(queryFlags, packageName, user, shortcutIds = listOf(shortcutId)).firstOrNull()
  }

  /**
   * Returns true if the launch call returns normally. Each of the three caught exceptions shows
   * the shortcut error and returns false; any other exception propagates.
   */
  fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle?) =
    try {
      launcherApps.startShortcut(packageName, shortcutId, sourceBounds, startActivityOptions, user)
      true
    } catch (e: SecurityException) {
      ErrorHandler.showShortcutError(context)
      false
    } catch (e: IllegalStateException) {
      ErrorHandler.showShortcutError(context)
      false
    } catch (e: ActivityNotFoundException) {
      ErrorHandler.showShortcutError(context)
      false
    }

  /**
   * Maps each change type to a task object built with the host. Only ADD also receives this
   * instance; the constructed task is not kept.
   */
  fun applyChanges(shortcutEntries: List<PackageUserEntry>, changeType: ChangeType) {
    with(host) {
      when (changeType) {
        ChangeType.ADD -> AddShortcutsTask(this, this@WidgetHost, shortcutEntries)
        ChangeType.REMOVE_DISABLE -> DisableShortcutsTask(this, shortcutEntries)
        ChangeType.REMOVE_HIDE -> RemoveHideTask(this, shortcutEntries)
        ChangeType.REMOVE_DELETE -> DeleteShortcutsTask(this, shortcutEntries)
      }
    }
  }

  /**
   * A null user gives an empty list instead of a service call.
   */
  fun queryActivities(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> =
    if (user == null) emptyList() else launcherApps.getActivityList(packageName, user)

  /**
   * pinShortcuts replaces the package's whole pinned set, so the current pinned ids are read
   * first, then edited and sent back in full. A null user does nothing, and service errors are
   * swallowed silently.
   */
  fun pinShortcut(packageUser: PackageUserKey, id: String, pinned: Boolean) {
    val packageName = packageUser.packageName
    packageUser.user?.let { user ->
      val pinnedShortcutIds = getPinnedShortcutsForPackage(packageName, user).map { it.getId() }.toMutableList()
      if (pinned) {
        pinnedShortcutIds.add(id)
      } else {
        pinnedShortcutIds.remove(id)
      }
      try {
        launcherApps.pinShortcuts(packageName, pinnedShortcutIds, user)
      } catch (e: SecurityException) {
      } catch (e: IllegalStateException) {
      }
    }
  }

  /**
   * Failure to unregister is only logged, so release never throws.
   */
  override fun release() {
    try {
      launcherApps.unregisterCallback(this)
    } catch (ignore: Exception) {
      ErrorHandler.logError(ignore)
    }
  }

  fun getShortcutsForPackage(packageName: String, user: UserHandle) =
    queryShortcuts(queryFlags, packageName, user)

  fun getPinnedShortcutsForPackage(packageName: String, user: UserHandle) =
    queryShortcuts(ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)

  /**
   * A SecurityException yields null; other exceptions propagate.
   */
  fun getConfigIntent(activityInfo: LauncherActivityInfo): IntentSender? = try {
    launcherApps.getShortcutConfigActivityIntent(activityInfo)
  } catch (e: SecurityException) {
    null
  }

  /**
   * Added and changed packages both become ADD changes for that package and user serial.
   */
  override fun onPackageAdded(packageName: String, user: UserHandle) {
    val message = "onPackageAdded: $packageName user: $user isDefaultUser: ${user == Process.myUserHandle()}"
    applyChange(PackageUserEntry(packageName, host.userCache.getSerialNumber(user)), ChangeType.ADD)
  }

  override fun onPackageChanged(packageName: String, user: UserHandle) {
    val message = "onPackageChanged: $packageName"
    applyChange(PackageUserEntry(packageName, host.userCache.getSerialNumber(user)), ChangeType.ADD)
  }

  override fun onPackageRemoved(packageName: String, user: UserHandle) {
    val message = "onPackageRemoved: $packageName"
    // A removed package becomes a REMOVE_HIDE change, not REMOVE_DELETE.
    applyChange(PackageUserEntry(packageName, host.userCache.getSerialNumber(user)), ChangeType.REMOVE_HIDE)
  }

  override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
    val message = "onPackagesAvailable: ${Arrays.toString(packageNames)}"
    // On the first call after firstLoad is set, the packages in this event are not applied
    // individually.
    if (firstLoad) {
      firstLoad = false
      IconRefresher(host, this)
    } else {
      applyPackages(packageNames, user, ChangeType.ADD)
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  override fun onPackagesSuspended(packageNames: Array<out String>, user: UserHandle) {
    super.onPackagesSuspended(packageNames, user)
    val message = "onPackagesSuspended: ${Arrays.toString(packageNames)}"
    // Suspended packages go through the same ADD path as unsuspended ones.
    applyPackages(packageNames, user, ChangeType.ADD)
  }

  /**
   * No change is applied for packages that become unavailable.
   */
  override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
    val message = "onPackagesUnavailable: ${Arrays.toString(packageNames)}"
  }

  @TargetApi(Build.VERSION_CODES.N)
  override fun onPackagesUnsuspended(packageNames: Array<out String>, user: UserHandle) {
    super.onPackagesUnsuspended(packageNames, user)
    val message = "onPackagesUnsuspended ${Arrays.toString(packageNames)}"
    applyPackages(packageNames, user, ChangeType.ADD)
  }

  fun getShortcutConfigs(packageUserKey: PackageUserKey?): List<Item> = with(context) {
    // The LauncherApps path is used when the feature flag is set. Otherwise activities handling
    // ACTION_CREATE_SHORTCUT are resolved through the PackageManager.
    if(FeatureFlags.useLauncherApps) {
      val currentUser = host.userCache.myUser
      mutableListOf<Item>().apply {
        val packageName = packageUserKey?.packageName
        (if (packageUserKey == null) {
          host.userCache.users
        } else
          packageUserKey.user?.let { listOf(it) } ?: emptyList()).forEach { user ->
          val isCurrentUser = currentUser == user
          // The index passed to each item is its position in that user's list, so numbering
          // restarts at 0 for each user.
          launcherApps.getShortcutConfigActivityList(packageName, user).forEachIndexed { i, appInfo ->
            if (isCurrentUser || appInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
              add(ShortcutItem.LauncherShortcutItem(host, appInfo, i))
            }
          }
        }
      }
    } else {
      // The PackageManager path sees only the current profile, so a key for any other user gives
      // an empty list.
      if (packageUserKey == null || packageUserKey.user == host.userCache.myUser) {
        mutableListOf<Item>().apply {
          packageManager.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0).forEachIndexed { i, resolveInfo ->
            if (packageUserKey == null || packageUserKey.packageName == resolveInfo.activityInfo.packageName)
              add(ShortcutItem.ActivityShortcutItem(host, resolveInfo.activityInfo, packageManager, i))
          }
        }
      } else emptyList()
    }
  }

  fun getShortcutsForUser(user: UserHandle) = queryShortcuts(queryFlags, null, user)

  /**
   * When the feature flag is off this reports true without asking the system. Service errors are
   * logged and reported as false.
   */
  fun hasShortcutHostPermission() = if (FeatureFlags.shortcutHostEnabled) {
    try {
      launcherApps.hasShortcutHostPermission()
    } catch (e: SecurityException) {
      ErrorHandler.logError(e, "Failed to make shortcut manager call")
      false
    } catch (e: IllegalStateException) {
      ErrorHandler.logError(e, "Failed to make shortcut manager call")
      false
    }
  } else true
}
