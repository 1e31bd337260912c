/*
 * Fakes app installs for Robolectric tests in the two places the launcher reads. The shadow
 * package manager gets a PackageInfo, and the shadow LauncherApps gets a LauncherActivityInfo
 * built by reflection. unlist edits the shadow's static activity map directly, so a package can be
 * registered again or removed without leaving duplicates. offMain and waitFor are the threading
 * helpers the app-list and details tests share.
 */
package dralalio.launcher.applist

import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Apps a test installs: the package manager's package and LauncherApps' launcher activity. */
object TestApps {
    /** Installs [pkg] with one MAIN/LAUNCHER activity `$pkg.Main` and lists it in LauncherApps. */
    fun register(app: Application, pkg: String, label: String, version: Long = 1) {
        // The label is set as nonLocalizedLabel on both the application and the activity, so it is
        // returned without a resource lookup.
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo; nonLocalizedLabel = label; exported = true
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = appInfo; activities = arrayOf(activity); longVersionCode = version
        })
        // Unlisting before listing makes a second register of the same package replace its
        // activity instead of adding another, as the version-change test needs.
        unlist(pkg)
        listActivity(app, activity)
    }

    /** Lists [activity] (of a package already installed) in LauncherApps as a launcher activity. */
    fun listActivity(app: Application, activity: ActivityInfo) {
        val user = Process.myUserHandle()
        // LauncherActivityInfo is built from an internal type that holds the activity, a null
        // incremental-install state and the user.
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(android.os.UserHandle::class.java, user))
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(android.content.Context::class.java, app),
            ClassParameter.from(internalClass, internal))
        launcherApps(app).addActivity(user, info)
    }

    fun launcherApps(app: Application): ShadowLauncherApps = shadowOf(app.getSystemService(LauncherApps::class.java))

    /** Takes the package's activities out of LauncherApps' list (the package manager keeps it). */
    fun unlist(pkg: String) {
        // activityList is a static map on the shadow; its values view is reached by reflection,
        // and removeIf on that view removes the entries from the map itself.
        val map = ReflectionHelpers.getStaticField<Any>(ShadowLauncherApps::class.java, "activityList")
        ReflectionHelpers.callInstanceMethod<MutableCollection<LauncherActivityInfo>>(map, "values")
            .removeIf { it.componentName.packageName == pkg }
    }

    /** Runs [block] on a thread of its own and returns its result (the database refuses the main thread). */
    fun <T> offMain(block: () -> T): T =
        Executors.newSingleThreadExecutor().let { e -> e.submit(Callable { block() }).get().also { e.shutdown() } }

    /** Runs the main looper until [done] holds (the app list tasks hop between the IO pool and main). */
    fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds, each with a 20 ms real sleep, about four seconds of wall time, before
        // it fails with an AssertionError.
        repeat(200) {
            // idle runs only main-looper tasks already due; the sleep gives the background pool
            // time to post more of them.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
