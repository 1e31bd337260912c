/*
 * Builds the locked pro-purchase screen on the PurchaseBackground base with its own layout, and
 * drives the logo, title, description and article views with spring animations on alpha and
 * vertical position. startAnimation runs a timed reveal after the base class starts, and
 * destroyAndWaitForAnimation fades the whole root view out before the base teardown runs.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import app.purchase.ViewSpringAnimation
import app.purchase.awaitCompletion
import app.purchase.getDimensionRes
import app.purchase.setSpringParams
import dralalio.launcher.R
import dralalio.launcher.util.IntentLauncher
import kotlinx.coroutines.delay

/**
 * Background for the locked pro screen.
 *
 * Shows a logo, a title, a description and a link to an article.
 */
class ProLockedBackground(activity: PurchaseProActivity) : PurchaseBackground(activity, R.layout.purchase_activity_locked) {

    companion object {}

    private val logo = rootView.findViewById<View>(R.id.logo)
    private val title = rootView.findViewById<TextView>(R.id.pro_title)
    private val description = rootView.findViewById<TextView>(R.id.pro_description)
    private val article = rootView.findViewById<TextView>(R.id.pro_article)

    /**
     * Used only at teardown, where its target is set to 0 to fade the whole screen out.
     */
    private val backgroundFade = ViewSpringAnimation(rootView, DynamicAnimation.ALPHA).apply {
        setSpringParams(80f)
    }
    private val logoFade = ViewSpringAnimation(logo, DynamicAnimation.ALPHA).apply {
        setSpringParams(60f)
    }
    private val logoSlide = ViewSpringAnimation(logo, DynamicAnimation.TRANSLATION_Y).apply {
        setSpringParams(10f)
    }
    private val titleFade = ViewSpringAnimation(title, DynamicAnimation.ALPHA).apply {
        setSpringParams(10f)
    }
    private val descriptionFade = ViewSpringAnimation(description, DynamicAnimation.ALPHA).apply {
        setSpringParams(20f)
    }
    private val articleFade = ViewSpringAnimation(article, DynamicAnimation.ALPHA).apply {
        setSpringParams(80f)
    }

    init {
        // underline the text view
        article.setPaintFlags(article.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

        // Clicking the underlined article text opens a fixed web page through IntentLauncher,
        // using the activity as context.
        article.setOnClickListener {
            IntentLauncher.openUrl(activity, "https://blog.example/announcement")
        }
    }

    /**
     * Fades in the logo, title, description and article link one after another.
     */
    override suspend fun startAnimation() {
        super.startAnimation()
        // The logo is pushed down by the dimension first, so that setting logoSlide's target to 0
        // moves it back up into place.
        logo.translationY = activity.getDimensionRes(R.dimen.material24)
        logoSlide.value = 0f
        logoFade.value = 1f
        // The delays stack, so the article fade starts 600 + 800 + 1000 = 2400 ms after the logo
        // animations begin.
        delay(600)
        titleFade.value = 1f
        delay(800)
        descriptionFade.value = 1f
        delay(1000)
        articleFade.value = 1f
        // Suspends here, so a caller of startAnimation resumes only after the article animation
        // ends.
        articleFade.awaitCompletion()
    }

    /**
     * Fades out the background and waits for it before destroying.
     */
    override suspend fun destroyAndWaitForAnimation() {
        backgroundFade.value = 0f
        backgroundFade.awaitCompletion()
        // The base teardown runs only after the fade completes, so the screen stays in place while
        // it fades.
        super.destroyAndWaitForAnimation()
    }

}
