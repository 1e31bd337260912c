package dralalio.launcher.core

import android.content.Context
import app.purchase.KeyValueStore
import app.purchase.RootChecker
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : DialogHost(builder) {
    val notificationCenter = NotificationManager(this)

    /** LauncherApps: the launcher activities, and its callbacks turned into the app list tasks. */
    val eventBus = app.purchase.WidgetHost(this)

    /** Run by the home window when it is created (the app list check). */
    val startupTasks = StartupTasks()
    // Settings' services (ServiceContainer will hold them once it compiles).
    val keyValueStore = KeyValueStore(prefs)
    //PENDING (android.app.WallpaperManager cannot initialize under Robolectric SDK 35 here: NoClassDefFoundError android/app/wallpaper/WallpaperDescription) val dbUpdater = ThemeController.create(this)
    val lockScreenManager = LockScreenManager(this, RootChecker())

    /** The time shown on the home page. */
    val clockWidget by lazy { app.purchase.ClockWidget(this) }

    /** Shows one screen (the home page, search...) in the launcher list. */
    val screenManager = app.purchase.ScreenManager(this)

    /** The cards (tips, tutorials) the home feed shows. */
    val channelManager = app.purchase.ChannelManager()

    /** Sesame (a separate app): its shortcuts in search and its cards, for Pro users who let it in. */
    val sesameManager = dralalio.launcher.sesame.SesameIntegration(this, app.purchase.AppTracker(this))

    /** App shortcuts: loading, pinning, pin requests and launching. */
    val shortcutManager = dralalio.launcher.shortcut.ShortcutManager(this, eventBus, sesameManager)

    /**
     * The home page: clock, cards and apps. HomeActivity shows it through [screenManager] once the
     * app list ([dataRepository]) is loaded, which it reads when created.
     */
    val homeScreen: app.purchase.HomeScreen by lazy { app.purchase.HomeScreen(this, screenManager.adapter) }

    /** Moves the launcher list on to a dialog's next step (the setup wizard's favorites picker). */
    fun proceed(request: shared.ProceedRequest, scrollToTop: Boolean) {
        screenManager.show(request.nextScreen())
        if (scrollToTop) screenManager.scrollTo(0)
    }

    /** The toolbar's search field: opens and closes the search page, submits its query. */
    val toolbarPresenter by lazy { common.ToolbarPresenter(this) }

    /** The apps installed lately, for the search page. */
    val searchController by lazy { common.SearchController(this, eventBus) }

    /** The calendar: the events of a time range, the calendars shown. */
    val calendarManager by lazy { app.purchase.CalendarManager(this) }

    /** The weather settings: location and units. */
    val weatherService by lazy { dralalio.launcher.weather.WeatherManager(this) }

    /** The clock row's agenda: the next event on home, the agenda sheet and its forecast. */
    val agendaAdapter by lazy { app.purchase.Agenda(this) }

    class Builder(context: Context) {
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
