/*
 * Builds a dialog that only Pro users see, showing a thank-you message and a count of history
 * events. Construction hides the root view and starts a coroutine that checks Pro status, queries
 * the history database on the IO dispatcher, and formats a date range from the results. It then
 * fades the root in, and when that fade ends it animates a counter from zero up to the number of
 * records. Destroying the dialog fades the root out and then detaches it from the host container.
 */
package app.purchase

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import common.startOfDay
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ElasticDialog
import dralalio.launcher.util.ViewAnimations
import java.text.DateFormat
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageDialog(host: DialogHost, presenter: UsagePresenter) :
    ElasticDialog<UsagePresenter>(host, presenter, R.layout.usage_dialog),
    ViewTreeObserver.OnGlobalLayoutListener {

    private val usageCounterView: TextView = rootView.findViewById(R.id.usage_counter)
    private val contentTextView: TextView = rootView.findViewById(R.id.content_text_view)

    init {
        // The listener removes itself on its first callback in onGlobalLayout, so it fires at most
        // once.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Starts fully transparent so the fade to alpha 1 in the coroutine is visible.
        rootView.alpha = 0f
        rootView.setOnClickListener { dismiss() }

        val usageMessage = navigator.context.getString(
            R.string.dialog_usage_message,
            navigator.context.getString(R.string.app_name_untranslated)
        )
        launch {
            // Non-Pro users get no content; the dialog closes before any database work.
            if (!presenter.billing.proStatus.isPro) {
                dismiss()
                return@launch
            }

            // Fallback period shown when no usage records are found
            val calendar = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_YEAR, 1)
                // Both bounds share the same day-of-year and time and differ only by year, so the
                // queried window is one calendar year.
                startOfDay()
                set(Calendar.YEAR, 2019)
            }
            val startTime = calendar.timeInMillis
            calendar.set(Calendar.YEAR, 2020)
            val endTime = calendar.timeInMillis

            val records =
                withContext(Dispatchers.IO) { presenter.database.historyDao().eventsBetween(startTime, endTime) }
            // With an empty result the shown range falls back to the query bounds; otherwise the
            // first and last records' timestamps are used in list order.
            val startDate = records.firstOrNull()?.timestamp ?: startTime
            val endDate = records.lastOrNull()?.timestamp ?: endTime

            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
            val message = "$usageMessage\n" +
                "(" + dateFormat.format(startDate) +
                " - " + dateFormat.format(endDate) + ")" +
                "\n\n${navigator.context.getString(R.string.purchase_pro_thank_you)}"

            // The view changes run after withContext returns, so they happen back in the
            // coroutine's own context rather than on the IO dispatcher.
            contentView.visibility = View.VISIBLE
            contentTextView.text = message

            rootView.animate()
                .alpha(1f)
                .setDuration(300L)
                .setInterpolator(ViewAnimations.enterInterpolator)
                .withEndAction {
                    // Starts only after the 300 ms fade-in finishes, so the counter runs over a
                    // visible dialog.
                    ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 5000L
                        interpolator = DecelerateInterpolator(1.5f)
                        addUpdateListener {
                            usageCounterView.apply {
                                alpha = it.animatedFraction
                                // The count is truncated toward zero; with 40 records at fraction
                                // 0.5 it shows 20, and it reaches 40 only at fraction 1.
                                text = (records.size * it.animatedFraction).toInt().toString()
                            }
                        }
                        start()
                    }
                }
        }
    }

    override fun onGlobalLayout() {
        // Unregistering on the first layout keeps this callback from running again on later
        // layouts.
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun bindView() { }

    override fun onDestroy() {
        super.onDestroy()
        rootView.animate()
            .alpha(0f)
            .setDuration(250L)
            .setInterpolator(ViewAnimations.exitInterpolator)
            .withEndAction {
                // The view is detached only after the 250 ms fade-out, so it stays in the
                // container until the animation ends.
                host.container.removeView(rootView)
            }
    }
}
