/*
 * Adds the launcher's screen, toolbar, scrollbar, widget and popup services on top of the base
 * component. Many of them are exposed again under other names, as getters or functions that return
 * the same instance, so each caller keeps the name it uses. Services holding system resources, the
 * app-widget host and the artwork rules, register a Releasable as they are built, so
 * DialogHost.release stops them. The startup work completes readiness after the app list loads.
 * The window registry tracks which home window is resumed.
 */
package dralalio.launcher.core

import android.content.Context

/**
 * The app component: every service of the launcher, created once per process by [DialogHandle].
 */
class LauncherContext(builder: Builder) : HomeScreen(builder) {
    /** The quick-actions popup: an app's shortcuts and notifications, and its draft reply. */
    val actionsManager = app.purchase.ActionsManager(this)

    /** Refreshes the open quick-actions popup when its app's notifications change. */
    val notifications = app.purchase.PopupNotificationObserver(this)

    /** The theme's artwork colours for the media card, reporting their changes. */
    val resources by lazy { app.purchase.ArtworkRuleSource(context).also { registerReleasable(it) } }

    /** Run by the home window when it is created (the app list check). */
    val startupTasks = StartupTasks()

    /** Shows one screen (the home page, search...) in the launcher list. */
    val screenManager = app.purchase.ScreenManager(this)

    /** The settings' rows that open a page of the launcher list (Add shortcut, Leisure) show it through [screenManager]. */
    val itemManager get() = screenManager

    /** The pages that put their rows into the list, unbound when it next changes page. */
    private val pageUnbinds = app.purchase.PageUnbinds()

    /**
     * Returns the same PageUnbinds instance that registry and nodeRegistry expose.
     */
    fun onUnbind(): app.purchase.PageUnbinds = pageUnbinds

    /** The list's pages: [screenManager], whose [app.purchase.ScreenManager.itemsView] is the item picker shown. */
    val layoutHolder get() = screenManager

    /** The scrollbar handle's side of the list's scrolling: [scrollbarPresenter]. */
    val scrollManager get() = scrollbarPresenter

    /**
     * The section scrollbar's side of the list: a section touched jumps the list of [screenManager] to it;
     * while the scrollbar is dragged it withdraws the floating button's item ([app.purchase.FabStateHolder]).
     */
    val scrollbarPresenter by lazy {
        // Built on the first read through scrollbarPresenter, scrollManager, scrollbarPresenter()
        // or ui, and then shared by all of them. The FabStateHolder inside is made only once, with
        // it.
        dralalio.launcher.scrollbar.ScrollbarPresenter(this, screenManager, app.purchase.FabStateHolder(dbUpdater))
    }

    /** Analytics events and the user's analytics choice (Firebase Analytics and Crashlytics). */
    val analytics = app.purchase.EventLogger(context, prefs)
    /**
     * The same EventLogger as analytics, under the name other callers use.
     */
    val eventLogger get() = analytics

    /**
     * The home page: clock, cards and apps. HomeActivity shows it through [screenManager] once the
     * app list ([dataRepository]) is loaded, which it reads when created.
     */
    val homeScreen: app.purchase.HomeScreen by lazy { app.purchase.HomeScreen(this, screenManager.adapter) }

    /** The details popup's favorites editor: the favorites picker in the launcher list. */
    val favoritesEditor = app.purchase.FavoritesEditor(this)

    /** Moves the launcher list on to a dialog's next step (the setup wizard's favorites picker). */
    fun proceed(request: shared.ProceedRequest, scrollToTop: Boolean) {
        // The new screen is shown first, so scrollTo(0) acts on its content and not on the page
        // being left.
        screenManager.show(request.nextScreen())
        if (scrollToTop) screenManager.scrollTo(0)
    }

    /** Broadcasts the shown screen and whether the media player shows to Kustom, when it is installed. */
    val kustomVarSender by lazy { app.purchase.KustomVarSender(this) }

    /** The toolbar's header, which the custom-icon page tells of the item it edits. */
    fun attach() = launcherState

    /** The window parts that pages drive: the section scrollbar ([Ui.scrollbar]). */
    val ui by lazy { Ui(scrollbarPresenter) }

    /**
     * Only carries the scrollbar presenter; the lazy ui property makes it once.
     */
    class Ui(val scrollbar: dralalio.launcher.scrollbar.ScrollbarPresenter)

    /** The toolbar's search field: opens and closes the search page, submits its query. */
    val toolbarPresenter by lazy { common.ToolbarPresenter(this) }

    /** HomeActivity asks for the toolbar and scrollbar presenters as calls. */
    fun toolbarPresenter() = toolbarPresenter
    fun scrollbarPresenter() = scrollbarPresenter

    /** The home windows while they live, and the resumed one. */
    private val windows = WindowRegistry()
    /**
     * activityRegistry() and resumeTracker() return the same WindowRegistry: one name for
     * registering windows, one for tracking the resumed one.
     */
    fun activityRegistry() = windows
    fun resumeTracker() = windows

    /** The home list's side of the first start: the setup wizard's load progress and terms. */
    val firstStartDialog = app.purchase.FirstStartState()
    /**
     * progressDialog and termsView are the same FirstStartState as firstStartDialog.
     */
    val progressDialog get() = firstStartDialog
    val termsView get() = firstStartDialog

    /** The search field's state in the toolbar, which the search page drops when it leaves ([common.ToolbarModel.overlays]). */
    val uiState get() = launcherState

    /** The search's suggestions (Sesame's): the search page clears the query it leaves. */
    val suggestions get() = sesameManager

    /** The page registries of [app.purchase.BasePreference] pages: the pages synced into the list, unbound when it changes page. */
    val registry get() = pageUnbinds
    val nodeRegistry get() = pageUnbinds

    /** The pages that follow the list's layout ([app.purchase.BasePreference.registerListeners]). */
    val layoutObserver by lazy { app.purchase.LayoutObserver(itemListener) }

    /** Makes a page's child anew from the app list ([app.purchase.BasePreference.refreshChildren]). */
    val itemFactory get() = lifecycleHelper

    /** The home toolbar's title, search field, up button and floating button, following the shown page. */
    val launcherState by lazy { common.ToolbarModel(this) }

    /**
     * toolbarModel(), uiState and attach() all return this same launcherState.
     */
    fun toolbarModel() = launcherState

    /**
     * Private and lazy; it is reached only through settingsModel().
     */
    private val homeSettingsModel by lazy { common.SettingsModel(this) }

    /** The settings the home window follows (automatic search, the first-start welcome). */
    fun settingsModel() = homeSettingsModel

    /** The Locale (Tasker) plug-in's setting editor: the contextual profiles. */
    val localePlugin by lazy { app.purchase.LocalePlugin(this) }

    /** The clock row's agenda: the next event on home, the agenda sheet and its forecast. */
    val agendaAdapter by lazy { app.purchase.Agenda(this) }

    /** The home widget's views: the launcher's app-widget host, listening while the component lives. */
    val appWidgetHost by lazy {
        // The second argument is the host id. Widgets allocated through this host stay tied to
        // that id across runs.
        android.appwidget.AppWidgetHost(context, 1024).also {
            // Listening starts as soon as the host is built. The paired stopListening runs when
            // the component is released.
            it.startListening()
            registerReleasable(object : Releasable {
                override fun release() = it.stopListening()
            })
        }
    }

    /** Completes once the home window's startup has loaded the app list; the forecast waits for it. */
    val readiness = kotlinx.coroutines.CompletableDeferred<Unit>()

    /** Opens the settings at the page a home tile names (the clock's long press). */
    val presenter = dralalio.launcher.settings.SettingsDialogFactory.Presenter(this)

    /** The callers' names of the widget model ([widgets]): the home widget, its panel, the widgets' defaults. */
    fun widgets() = widgets
    /**
     * homeWidget(), panelManager and iconPack are further names for the same WidgetManager as
     * widgets().
     */
    fun homeWidget() = widgets
    val panelManager get() = widgets
    val iconPack get() = widgets

    class Builder(context: Context) {
        /**
         * Prefers the application context so the long-lived component keeps no activity, and falls
         * back to the given context only when that is null.
         */
        val context: Context = context.applicationContext ?: context

        fun build() = LauncherContext(this)
    }
}
