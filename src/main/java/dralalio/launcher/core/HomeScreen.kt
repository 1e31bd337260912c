package dralalio.launcher.core

import app.purchase.CalendarManager
import app.purchase.ClockWidget
import common.SearchController
import app.purchase.WidgetHost
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.shortcut.ShortcutManager
import dralalio.launcher.weather.WeatherManager

/**
 * Adds home screen features on top of the shared services; construction order follows the
 * dependencies between them.
 */
open class HomeScreen(builder: LauncherContext.Builder) : ServiceContainer(builder) {
    // Callers name the calendar service calendarManager. Made on first use, like the weather below.
    val calendarManager: CalendarManager by lazy { CalendarManager(this) }

    // Only the LauncherContext is built from this class; the weather's dialogs need it.
    val weatherService: WeatherManager by lazy { WeatherManager(this as LauncherContext) }

    // Made on first use: its Handler needs the main looper, and the component may be built on a
    // worker thread.
    val clockWidget: ClockWidget by lazy { ClockWidget(this) }

    val eventBus: WidgetHost = WidgetHost(this)
    /**
     * eventBus must exist before the search, Sesame and shortcut managers that receive it.
     */
    val searchController: SearchController = SearchController(this, eventBus)
    /** Hears when given packages (Sesame, Kustom) are installed or removed. */
    val appTracker = app.purchase.AppTracker(this)
    val sesameManager: SesameIntegration = SesameIntegration(this, appTracker)
    val shortcutManager: ShortcutManager = ShortcutManager(this, eventBus, sesameManager)

    /** The home window's system bars, set when the window is made (until then, bars of no window). */
    var windowBars = common.SystemBars(null)

    /** The home page asks the home window's bars to let the status bar hide while it shows. */
    fun systemBars(): common.SystemBars = windowBars

}
