/*
 * Shows a first-start dialog over a dark-blue sheet and, once laid out, runs an intro: the sheet
 * fades in, the logo animation plays and the terms panel slides up. The positive button marks the
 * model dismissed. It then proceeds at once if the model is ready, or shows a progress bar that
 * follows the model's progress until the ready observer proceeds. Proceeding hands the request to
 * the navigator and posts the dismissal. On destroy, two more tinted sheets are stacked behind,
 * and every view slides away with staggered offsets, each removed from the container when its
 * animation ends.
 */
package dralalio.launcher.ui

import android.content.Context
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.LayoutInflatingHolder
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.SimpleAnimationListener
import dralalio.launcher.util.BuildFlags
import kotlin.math.roundToInt
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat
import shared.ProceedRequest
import app.purchase.SetupWizardViewModel
import shared.awaitAnimationEnd
import shared.awaitEnd

/**
 * Registers itself as a global layout listener so the intro and click wiring wait until the views
 * have real sizes.
 */
class FirstStartDialog(
    host: DialogHost,
    model: SetupWizardViewModel
) : LayoutInflatingHolder<SetupWizardViewModel>(host, model),
    ViewTreeObserver.OnGlobalLayoutListener {

    private val layoutId = R.layout.first_start_dialog
    // The window's container, which the dialog's layout and its background sheets go into.
    private val rootView: ViewGroup = host.container
    private val context: Context get() = host.dialogManager
    /**
     * Kotlin initializes properties in declaration order, so this must come before the view
     * lookups below that search it.
     */
    private val dialogView: ViewGroup = inflateIntoContainer()

    private val logoView: com.airbnb.lottie.LottieAnimationView = dialogView.findViewById(R.id.logo)
    private val progressBar: ProgressBar = dialogView.findViewById(R.id.progress_bar)
    private val termsContainer: View = dialogView.findViewById(R.id.terms_container)
    /**
     * Inflated without attaching, then added by hand in init at index 0, so it draws behind
     * everything already in the container.
     */
    private var backgroundView: View =
        layoutInflater.inflate(R.layout.first_start_background, rootView, false)

    private var positiveButton: TextView = dialogView.findViewById(R.id.button_positive)

    /**
     * Together with progressScale, maps the model's progress onto a fresh 0 to 1 range starting
     * from the value present when the bar appears; the defaults leave values unchanged.
     */
    private var startProgress: Float = 0.0f
    private var progressScale: Float = 1.0f

    init {
        ViewUtils.Tints.setBackgroundTint(
            ContextCompat.getColor(context, R.color.niagara_dark_blue),
            backgroundView
        )
        // The listener removes itself on its first call, so the intro runs only once.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // The sheet and dialog stay hidden until the intro coroutine fades and reveals them.
        backgroundView.alpha = 0.0f
        dialogView.visibility = View.INVISIBLE
        rootView.addView(backgroundView, 0)

        // Updates arriving while the bar is hidden are dropped; showProgress reads the current
        // value itself when the bar appears.
        model.getProgress().observe(host, object : Observer<Float> {
            override fun onChanged(value: Float?) {
                if (progressBar.visibility == View.VISIBLE) {
                    updateProgress(value)
                }
            }
        })

        // Readiness only triggers proceed after the user has clicked; before that, the click
        // handler reads getReady().value instead. A null emission makes the !! throw.
        model.getReady().observe(host, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                val skipIntro = value!!
                if (skipIntro && model.isDismissed) {
                    proceed()
                }
            }
        })
    }

    /**
     * check throws IllegalStateException unless the user has already clicked. Dismissal is posted
     * to the current thread's looper, so it runs after this call returns.
     */
    private fun proceed() {
        check(model.isDismissed)
        navigator.proceed(ProceedRequest(host, model), true)

        Handler().post {
            dismiss()
        }
    }

    /**
     * Example: startProgress 0.4 gives progressScale 1/0.6, about 1.667. A value of 0.7 then
     * becomes 0.3 × 1.667 = 0.5, which is eased by enterInterpolator and scaled to a 0 to 100
     * integer.
     */
    private fun updateProgress(value: Float?) {
        if (value == null) {
            return
        }

        // Rescale so the progress shown starts at 0 from the value present when it was first shown
        val corrected = (value - startProgress) * progressScale
        val interpolated = ViewAnimations.enterInterpolator.getInterpolation(corrected)
        val finalValue = (interpolated * 100).roundToInt()
        if (BuildFlags.useAnimatedProgress) {
            progressBar.setProgress(finalValue, true)
        } else {
            progressBar.progress = finalValue
        }
    }

    /**
     * The terms panel slides away before the bar appears, so the two do not overlap.
     */
    private fun showProgress() {
        setTermsShown(false)

        val startValue = model.getProgress().value
        if (startValue != null) {
            startProgress = startValue
            // Rescaling is skipped when progress is already complete, where 1 − start would be
            // zero.
            if (startValue != 1.0f) {
                progressScale = 1.0f / (1.0f - startProgress)
            }
        }
        progressBar.visibility = View.VISIBLE
        updateProgress(model.getProgress().value)
    }

    override val layoutResId: Int
        get() = layoutId

    /**
     * Sequence: wait 600 ms, fade in the sheet, show the dialog, play the logo at 0.8 speed, wait
     * for it to finish, pause 200 ms, then slide in the terms.
     */
    override fun onGlobalLayout() {
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        launch {
            delay(600)

            ViewAnimations.fadeIn(backgroundView).withLayer().awaitEnd()
            dialogView.visibility = View.VISIBLE
            logoView.speed = 0.8f
            logoView.playAnimation()
            logoView.awaitAnimationEnd()
            delay(200)
            setTermsShown(true)
        }

        val altRegion = dialogView.findViewById<TextView>(R.id.button_negative)
        val label = dialogView.findViewById<TextView>(R.id.text)

        applyTermsText(label)

        // Handle only the first click
        var clicked = false
        // markDismissed runs before the ready check. If the model is not ready yet, the later
        // ready emission finds isDismissed true and proceeds from the observer.
        positiveButton.setOnClickListener {
            if (clicked) {
                return@setOnClickListener
            }
            clicked = true

            model.markDismissed()

            if (model.getReady().value == true) {
                proceed()
            } else {
                showProgress()
            }
        }
        // Opens home settings without dismissing the dialog.
        altRegion.setOnClickListener { v ->
            LauncherUtil.openHomeSettings(host.launcherContext)
        }
    }

    /**
     * Nothing to bind; all setup happens in init and onGlobalLayout.
     */
    override fun bindView() {
    }

    /**
     * If the dialog manager itself is already destroyed, the exit animation is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (host.dialogManager.isDestroyed) {
            return
        }

        check(model.isDismissed)

        val layoutInflater = host.dialogManager.layoutInflater
        val sheet = layoutInflater.inflate(R.layout.first_start_background, rootView, false)
        val altSheet = layoutInflater.inflate(R.layout.first_start_background, rootView, false)

        ViewUtils.Tints.setBackgroundTint(
            ContextCompat.getColor(context, R.color.niagara_light_blue),
            sheet
        )
        ViewUtils.Tints.setBackgroundTint(
            ContextCompat.getColor(context, R.color.niagara_mid_blue),
            altSheet
        )
        // Each insert at index 0 pushes earlier children up. The resulting order from the bottom
        // is the light sheet, the mid sheet, then the dark background sheet.
        rootView.addView(altSheet, 0)
        rootView.addView(sheet, 0)

        // The dialog and dark sheet start together, the mid sheet 100 ms later and the light sheet
        // 200 ms later. With 1500 ms each, the last ends at 1700 ms, revealing the lighter sheets
        // in turn.
        val animation = createSlideAnimation(0, true)
        val animation2 = createSlideAnimation(0, true)
        val animation3 = createSlideAnimation(100, true)
        val animation4 = createSlideAnimation(200, true)

        dialogView.startAnimation(animation)
        backgroundView.startAnimation(animation2)
        altSheet.startAnimation(animation3)
        sheet.startAnimation(animation4)

        // Each listener removes only its own view, so every view leaves the container as soon as
        // its own slide finishes.
        animation.setAnimationListener(object : SimpleAnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                rootView.removeView(dialogView)
            }
        })
        animation2.setAnimationListener(object : SimpleAnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                rootView.removeView(backgroundView)
            }
        })
        animation3.setAnimationListener(object : SimpleAnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                rootView.removeView(altSheet)
            }
        })
        animation4.setAnimationListener(object : SimpleAnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                rootView.removeView(sheet)
            }
        })
    }

    /**
     * Builds the terms sentence from string resources and makes the privacy and terms phrases
     * clickable at the first place each occurs.
     */
    private fun applyTermsText(termsText: TextView) {
        val context = host.launcherContext.context

        val privacySpan = PrivacySpan(context)
        val termsSpan = TermsSpan(context)

        val privacyString = context.getString(R.string.terms_privacy_policy)
        val termsString = context.getString(R.string.terms_terms_of_service)
        val full = context.getString(
            R.string.terms_text,
            context.getString(R.string.terms_positive),
            privacyString, termsString
        )

        val termsStart = full.indexOf(termsString)
        val privacyStart = full.indexOf(privacyString)

        val spanned = SpannableStringBuilder(full)
        spanned.setSpan(
            privacySpan, privacyStart, privacyStart + privacyString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spanned.setSpan(
            termsSpan, termsStart, termsStart + termsString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Without LinkMovementMethod, taps would not reach the ClickableSpans.
        termsText.movementMethod = LinkMovementMethod.getInstance()
        termsText.setText(spanned, TextView.BufferType.SPANNABLE)
    }

    /**
     * With up true, the view moves from 0 to the container height, for example 0 to 2000 px, using
     * enterInterpolator. Otherwise it moves from −height to 0 using exitInterpolator. Height is
     * read at call time, so the container must already be laid out.
     */
    private fun createSlideAnimation(offset: Int, up: Boolean): Animation {
        val height = rootView.height
        val fromYDelta = if (up) 0.0f else -height.toFloat()
        val toYDelta = if (up) height.toFloat() else 0.0f

        val animation = TranslateAnimation(0.0f, 0.0f, fromYDelta, toYDelta)
        animation.interpolator =
            if (up) ViewAnimations.enterInterpolator else ViewAnimations.exitInterpolator
        animation.duration = 1500
        animation.startOffset = offset.toLong()
        return animation
    }

    private fun setTermsShown(shown: Boolean) {
        // Adding the system bottom inset moves the panel fully past the navigation area, not just
        // by its own height.
        val size = termsContainer.height + host.launcherContext.itemListener.systemBottomInset

        val animation = TranslateAnimation(
            0.0f, 0.0f,
            if (shown) size.toFloat() else 0.0f,
            if (shown) 0.0f else size.toFloat()
        )
        animation.duration = 1200
        animation.interpolator = ViewAnimations.exitInterpolator
        animation.setAnimationListener(object : SimpleAnimationListener() {

            // The panel is made visible when showing starts, so it is seen sliding in.
            override fun onAnimationStart(animation: Animation?) {
                if (shown) {
                    termsContainer.visibility = View.VISIBLE
                }
            }

            // The panel is hidden only after sliding out, so the motion stays visible.
            override fun onAnimationEnd(animation: Animation?) {
                if (!shown) {
                    termsContainer.visibility = View.INVISIBLE
                }
            }
        })

        termsContainer.startAnimation(animation)
    }

    /**
     * Drawn bold in mid blue; a tap opens the privacy policy page.
     */
    class PrivacySpan(context: Context) : ClickableSpan() {

        private val context: Context = context

        override fun onClick(widget: View) {
            IntentLauncher.openUrl(context, "https://app.example/privacy")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            ds.isFakeBoldText = true
        }
    }


    /**
     * Same styling as PrivacySpan; a tap opens the terms of service page.
     */
    class TermsSpan(context: Context) : ClickableSpan() {

        private val context: Context = context

        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            ds.isFakeBoldText = true
        }

        override fun onClick(widget: View) {
            IntentLauncher.openUrl(context, "https://app.example/tos")
        }
    }

    companion object

}
