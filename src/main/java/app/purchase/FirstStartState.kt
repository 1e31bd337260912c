/*
 * Holds plain flags the home list sets and reads, plus a ProgressCallback whose value is read
 * afresh on every progress access; progress is 0 until updateProgress supplies one.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

/**
 * The home list's side of the first start, while the setup wizard shows over it: the app list's load
 * progress (read through a [ProgressCallback]), whether that progress shows, and the terms, shown and
 * animating until the setup completes.
 */
class FirstStartState {
    private var progressCallback: ProgressCallback? = null

    /** The load's progress, 0 to 1. */
    val progress: Float get() = progressCallback?.progress ?: 0f

    /** The progress shows once the apps are loaded. */
    var isVisible = false

    /**
     * Once set by showTerms it never returns to false; only the methods below change these two
     * flags.
     */
    var termsShown = false
        private set

    var termsAnimating = false
        private set

    fun updateProgress(callback: ProgressCallback) {
        progressCallback = callback
    }

    fun animateTerms(animate: Boolean) {
        termsAnimating = animate
    }

    fun showTerms() {
        termsShown = true
    }
}

/** The first start's load progress, as the setup wizard over the home list reports it. */
class ProgressCallback(private val host: LauncherContext) {
    /**
     * 0 whenever the current dialog is not the setup wizard or its progress has no value yet.
     */
    val progress: Float
        get() = (host.dialogManager.currentDialog as? SetupWizardViewModel)?.getProgress()?.value ?: 0f
}
