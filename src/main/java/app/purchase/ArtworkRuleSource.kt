/*
 * Keeps the current ArtworkRule of a context and replaces it when a configuration change yields
 * different colours, then tells its observers. It registers with the context as ComponentCallbacks
 * when made and must be released to unregister. The dependencies extensions let code ask a Context
 * or a LauncherContext for the app component the same way.
 */
package app.purchase

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.Observer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.Releasable

/** The app component of a context (through its application), or the component itself. */
val Context.dependencies: LauncherContext get() = LauncherApplication.obtainAppComponent(this)
val LauncherContext.dependencies: LauncherContext get() = this

/**
 * The media card's artwork colours ([ArtworkRule]) from the app's theme: when a configuration change
 * (the night mode) changes them, its observers hear the new rule.
 */
class ArtworkRuleSource(private val context: Context) : ComponentCallbacks, Releasable {
    var rule: ArtworkRule = ArtworkRule.fromTheme(context)
        private set
    private val observers = mutableListOf<Observer<ArtworkRule>>()

    init {
        context.registerComponentCallbacks(this)
    }

    fun addObserver(observer: Observer<ArtworkRule>) {
        // Adding an observer twice keeps one entry, so it hears each change once.
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeObserver(observer: Observer<ArtworkRule>) {
        observers.remove(observer)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val changed = ArtworkRule.fromTheme(context)
        // A configuration change that leaves both colours equal is dropped without telling anyone.
        if (changed.left == rule.left && changed.right == rule.right) return
        rule = changed
        // A copy is iterated so an observer may remove itself while being told.
        observers.toList().forEach { it.onChanged(changed) }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}

    override fun release() = context.unregisterComponentCallbacks(this)
}
