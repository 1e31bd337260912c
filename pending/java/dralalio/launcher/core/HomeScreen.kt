package dralalio.launcher.core

import app.purchase.CalendarManager
import common.ClockWidget
import common.SearchController
import common.WidgetHost
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.shortcut.ShortcutManager
import dralalio.launcher.weather.WeatherManager

/**
 * Adds home screen features on top of the shared services; construction order follows the
 * dependencies between them.
 */
open class HomeScreen(builder: LauncherContext.Builder) : ServiceContainer(builder) {
    val binder: CalendarManager = CalendarManager(this)

    val weatherService: WeatherManager = WeatherManager(this)

    val clockWidget: ClockWidget = ClockWidget(this)

    val eventBus: WidgetHost = WidgetHost(this)
    /**
     * eventBus must exist before the search, Sesame and shortcut managers that receive it.
     */
    val searchController: SearchController = SearchController(this, eventBus)
    val sesameManager: SesameIntegration = SesameIntegration(this, searchController)
    val shortcutManager: ShortcutManager = ShortcutManager(this, eventBus, sesameManager)

}
