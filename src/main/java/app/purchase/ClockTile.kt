/*
 * Binds a list tile that shows the clock text, the date and the next calendar entry, and handles
 * taps on it. Each part is shown or hidden by the flags given at construction. bind fills the
 * ClockViewHolder from the launcher's clock widget and makes the holder follow that model. It then
 * reports the resulting top padding to the host's item listener. Taps open the agenda or the
 * system alarms screen, and a long press opens the settings dialog when media support is
 * available.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.settings.SettingsDialogFactory
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils

internal class ClockTile(launcherContext: LauncherContext,
                         private val agendaVisible: Boolean,
                         private val secondaryVisible: Boolean,
                         secondary: Boolean,
                         position: Int) : SpacerItem(launcherContext, 2, 34359738369L, position), HsiActionListener {

    // Never assigned, so this stays 0.
    private var itemPosition = 0

    override val position get() = itemPosition

    private val model: ClockWidget = launcherContext.clockWidget
    /**
     * The item type depends only on the secondary flag, so primary and secondary clocks report
     * different types.
     */
    private val clockType = if (secondary) HsiType.CLOCK_SECONDARY else HsiType.CLOCK

    /**
     * Every ClockTile equals every other one, whatever its flags or position.
     */
    override fun equals(other: Any?) = other is ClockTile

    override fun hashCode() = super.hashCode()

    override fun getType() = clockType

    override fun bind(holder: ListItem) {
        super.bind(holder)

        // The cast throws ClassCastException if this tile is bound to any other holder type.
        val clockHolder = holder as ClockViewHolder

        // Text is written only when the view will be shown; a hidden clock keeps whatever text it
        // had.
        if (agendaVisible) {
            clockHolder.clock.text = model.currentText
        }
        clockHolder.clock.visibility = if (agendaVisible) View.VISIBLE else View.GONE

        if (secondaryVisible) {
            clockHolder.secondaryText.text = model.dateText
        }
        clockHolder.secondaryText.visibility = if (secondaryVisible) View.VISIBLE else View.GONE
        // The next calendar entry shows under the date with it.
        if (secondaryVisible) {
            host().agendaAdapter.bindNextEvent(clockHolder.secondary)
        } else {
            clockHolder.secondary.visibility = View.GONE
        }

        clockHolder.refresh()
        clockHolder.follow(model)

        // This runs last so that the visibility checks below see the values set above; for
        // example, an item 200 px high with the clock's top at 40 gives a padding of 160.
        host()
            .itemListener
            .favoritesPadding = when {
                // Padding runs from the top of the first visible text to the bottom of the item,
                // and is 0 when neither is visible.
                clockHolder.clock.visibility == View.VISIBLE -> holder.itemView.height - clockHolder.clock.top
                (clockHolder.secondaryText.visibility == View.VISIBLE) || (clockHolder.secondary.visibility == View.VISIBLE) -> holder.itemView.height - clockHolder.secondaryContainer().top
                else -> 0
            }
    }

    override fun onClick(holder: ListItem, v: View) {
        super.onClick(holder, v)
        when (v.id) {
            R.id.agenda_container -> {
                host().agendaAdapter.openAgenda()
            }
            R.id.clock -> {
                // Opens the system alarm list, passing the tapped view's screen rectangle as the
                // source bounds; default launch options are used when none can be built from the
                // view.
                val launcherIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
                val context = context
                LauncherUtils.setLaunchFlags(launcherIntent)
                launcherIntent.sourceBounds = ViewUtils.getScreenRect(v)
                val options = ViewAnimations.makeLaunchOptions(v) ?: ViewAnimations.makeDefaultLaunchOptions(context)
                try {
                    context.startActivity(launcherIntent, options)
                } catch (ae: ActivityNotFoundException) {
                    ErrorHandler.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorHandler.showErrorAndLog(context, e)
                }
            }
        }
    }

    override fun onLongClick(holder: ListItem, v: View): Boolean {
        // A long press on the agenda while it is open is consumed without opening settings.
        if ((v.id == R.id.agenda_container) && host().agendaAdapter.isAgendaOpen) {
            return true
        }

        // Returning false leaves the long press unconsumed when media support is missing.
        if (!MediaSupport.isAvailable()) {
            return false
        }

        host().presenter.showSettings(SettingsDialogFactory(host()))
        return true
    }

    override fun toString() = "DgvlzxaVQN0"
}
