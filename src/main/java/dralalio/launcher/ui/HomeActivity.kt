/*
 * Runs the launcher's home screen: it builds the toolbar, search field, floating action button,
 * scrollbar list and scrims, then keeps them in step with presenters and models reached through
 * launcherContext, mostly by LiveData observers. onCreate sets the window bars and theme before
 * inflating the layout and creates homeController and insetsHelper before initViews, which calls
 * setupToolbar and creates scrollbarController; statePresenter is read only after that, and
 * bindObservers needs it. Window insets, layout changes and the first global layout all lead into
 * updateLayoutInsets, which moves guidelines, sizes the scrims and toolbar and sets list insets,
 * but only once layoutReady is set. The isDestroyed flag, set in onDestroy, makes listeners and
 * callbacks that arrive after teardown do nothing.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.purchase.getDimensionRes
import androidx.appcompat.content.res.AppCompatResources
import app.purchase.LauncherUtils
import common.GestureHelper
import common.HomeController
import common.HomeNavigation
import app.purchase.ItemListener as InsetsHelper
import common.LocaleSettingIntent
import app.purchase.ListHost as ScrollbarController
import common.SystemBars
import common.ToolbarMode
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.icon.CustomIconSearch as SearchCustomIconsScreen
import dralalio.launcher.icon.SelectCustomIconScreen
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarStatePresenter
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.search.CustomSearchView
import dralalio.launcher.search.SearchScreen
import dralalio.launcher.settings.SecretCommandHelper
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SimpleAnimationListener
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself in onCreate as the global-layout, window-insets, layout-change and
 * shared-preference listener, and removes the preference listener again in onDestroy.
 */
class HomeActivity : ImmersiveLauncherActivity(), ViewTreeObserver.OnGlobalLayoutListener, View.OnApplyWindowInsetsListener, SystemBars.Listener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnLayoutChangeListener {

    /**
     * Resolves to rootView, so reading it before initViews assigns rootView throws the lateinit
     * error.
     */
    override val container: ViewGroup
        get() = rootView

    override val dialogHistory: DialogDestination
        get() = DialogDestination.HOME

    /**
     * Asks for content to be laid out behind the navigation bar; the bottom guideline, scrim and
     * list inset set in updateLayoutInsets keep content clear of it.
     */
    override val extraUiFlags: Int
        get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    /**
     * Updated by onWindowFocusChanged and read in onNewIntent to tell whether a home intent
     * arrived while this window already had focus.
     */
    private var hasWindowFocus: Boolean = false

    /**
     * Set after super.onDestroy; click, search, animation and coroutine callbacks check it so
     * nothing touches views or presenters after teardown.
     */
    private var isDestroyed: Boolean = false

    /**
     * Built on first use, which is the first submitted search query that starts with a slash.
     */
    private val settingsHolder: SecretCommandHelper by LauncherUtil.lazyOf { SecretCommandHelper(this, launcherContext) }

    lateinit var homeController: HomeController
    /**
     * Assigned from launcherContext.itemListener in onCreate; every later non-null assertion
     * depends on that happening before initViews.
     */
    private var insetsHelper: InsetsHelper? = null

    internal lateinit var scrollbarController: ScrollbarController

    lateinit var navigation: HomeNavigation
        private set

    /**
     * View references from here to scrimViewBottom are filled by initViews and then used with
     * non-null assertions.
     */
    private var scrollbarHandle: ScrollbarHandle? = null
    private var scrollbarView: ScrollbarView? = null

    private var guidelineTop: Guideline? = null
    private var guidelineBottom: Guideline? = null

    private var fab: FloatingActionButton? = null
    private var titleText: TextView? = null
    private var toolbar: Toolbar? = null

    private var navigationIcon: Drawable? = null
    private var overflowIcon: Drawable? = null

    private var searchView: CustomSearchView? = null
    /**
     * Whether the toolbar is shown; setSearchOpen returns early when it already matches, so each
     * open or close animation runs once per change, and updateClipBounds reads it.
     */
    private var searchOpen: Boolean = false

    private var scrimViewTop: View? = null
    private var scrimViewBottom: View? = null

    lateinit var rootView: ViewGroup
    /**
     * Stays false until the first onGlobalLayout, so inset and layout-change callbacks that come
     * before the views have sizes are skipped.
     */
    private var layoutReady: Boolean = false
    /**
     * Taken from scrollbarController in onCreate; fed pages, snap setting and colors by
     * bindObservers and registered with insetsHelper until onDestroy.
     */
    lateinit var statePresenter: ScrollbarStatePresenter

    /**
     * Marks in preferences that settings were opened, writing only the first time, logs the event,
     * then starts SettingsActivity with a slide-up transition.
     */
    fun openSettings() {
        if (!launcherContext.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            val editor = launcherContext.prefs.edit()
            editor.putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
            editor.apply()
        }

        launcherContext.analytics.logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    /**
     * Looks up all views, wires the FAB gestures, sets up the toolbar and creates
     * scrollbarController; onCreate relies on scrollbarController existing when this returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        rootView = findViewById(R.id.root_view)
        scrollbarView = rootView.findViewById(R.id.scroll_view)
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        // The recycler view is looked up inside the scroll view rather than the root.
        val recyclerView = scrollbarView!!.findViewById<RecyclerView>(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        guidelineTop = rootView.findViewById(R.id.guideline_top)
        guidelineBottom = rootView.findViewById(R.id.guideline_bottom)

        toolbar = rootView.findViewById(R.id.toolbar)
        searchView = toolbar!!.findViewById(R.id.toolbar_search_view)

        val gestureHelper = GestureHelper(this, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            // Reports a fling as handled only when it is mainly vertical and upward and the
            // toolbar is displayed; velocityY -900 with velocityX 300 counts, velocityY -200 with
            // velocityX 500 does not. The other callbacks return false so they claim nothing.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Only an upward fling counts.
                return velocityY < 0 && -velocityY > Math.abs(velocityX) && !isDestroyed && launcherContext.toolbarPresenter().isDisplayed
            }

            // A long press on the FAB goes to the toolbar presenter.
            override fun onLongPress(e: MotionEvent) {
                launcherContext.toolbarPresenter().onLongPress()
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onShowPress(p0: MotionEvent) {}

            override fun onSingleTapUp(p0: MotionEvent): Boolean {
                return false
            }
        })
        gestureHelper.isEnabled = true

        // A tap goes to the toolbar presenter unless the activity is already destroyed.
        fab!!.setOnClickListener {
            if (!isDestroyed) {
                launcherContext.toolbarPresenter.onFabClick()
            }
        }
        // The touch listener always returns false, so the gesture helper sees each event and the
        // FAB's own click handling still runs.
        fab!!.setOnTouchListener(GestureTouchListener(gestureHelper))

        scrimViewBottom = rootView.findViewById(R.id.scrim_view_bottom)
        scrimViewTop = rootView.findViewById(R.id.scrim_view_top)
        // The top and bottom scrims go to bindBarViews; updateLayoutInsets later sizes them.
        bindBarViews(scrimViewTop!!, scrimViewBottom!!)

        // Runs after toolbar and searchView are found, since it uses both.
        setupToolbar()

        // Built from the list, the scroll view, the handle and the toolbar found above.
        scrollbarController = ScrollbarController(launcherContext, recyclerView, scrollbarView!!, scrollbarHandle!!, toolbar!!)
        // The home list reports each scroll, and each layout that changes the rows in view, to the
        // home listeners (the clock, the weather, the cards) with the time it happened.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                launcherContext.platform.resultHolder.notifyScrollPosition(System.currentTimeMillis())
            }
        })
        // The home page reads the app list's feeds, which load from the database off the main thread.
        launcherContext.launch {
            // Only the read of dataRepository runs on an IO thread; afterwards the coroutine
            // returns to launcherContext's context and shows the home screen unless the activity
            // was destroyed while it waited.
            withContext(Dispatchers.IO) { launcherContext.dataRepository }
            if (!isDestroyed) launcherContext.screenManager.show(launcherContext.homeScreen)
        }
    }

    /**
     * Makes the toolbar the support action bar and throws if none results. The back and overflow
     * icons are wrapped so the theme observer can tint them later.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar!!)
        val actionBar = supportActionBar ?: throw RuntimeException()
        navigationIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_24dp)!!)
        overflowIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_more_vert_white_24dp)!!)
        actionBar.setHomeAsUpIndicator(navigationIcon!!)
        actionBar.setDisplayShowTitleEnabled(false)
        toolbar!!.overflowIcon = overflowIcon!!
        // The navigation button calls openSettingsOrNothing, the same call a back press makes.
        toolbar!!.setNavigationOnClickListener {
            if (!isDestroyed) {
                homeController!!.openSettingsOrNothing()
            }
        }

        titleText = findViewById(R.id.toolbar_text)

        // On gaining focus, custom-icon mode starts an icon search and ALL mode opens search. On
        // losing focus, nothing happens while a search override is active; otherwise SEARCH and
        // CUSTOM_ICON_SEARCH close only when the query is empty. Each cast depends on
        // currentScreen matching the mode.
        searchView!!.setOnQueryTextFocusChangeListener { _: View, hasFocus: Boolean ->
            if (isDestroyed) {

            } else if (hasFocus) {
                if (launcherContext.toolbarPresenter.mode() == ToolbarMode.CUSTOM_ICON) {
                    val screen = launcherContext.toolbarPresenter.currentScreen() as SelectCustomIconScreen
                    screen.startSearch()
                } else if (launcherContext.toolbarPresenter.mode() == ToolbarMode.ALL) {
                    launcherContext.toolbarPresenter.openSearch()
                }
            } else {
                if (launcherContext.toolbarPresenter().hasSearchOverride()) {

                } else if (launcherContext.toolbarPresenter().mode() == ToolbarMode.SEARCH) {
                    val searchScreen = launcherContext.toolbarPresenter.currentScreen() as SearchScreen
                    if (searchScreen.isQueryEmpty) {
                        // Close search when leaving search term empty.
                        homeController!!.closeSearch()
                    }
                } else if (launcherContext.toolbarPresenter.mode() == ToolbarMode.CUSTOM_ICON_SEARCH) {
                    val iconSearchScreen = launcherContext.toolbarPresenter.currentScreen() as SearchCustomIconsScreen
                    if (iconSearchScreen.isQueryEmpty()) {
                        // Close search when leaving search term empty.
                        homeController!!.closeSearch()
                    }
                }
            }
        }
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Outside SEARCH mode it returns false so the search view handles the submit itself.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (launcherContext.toolbarPresenter.mode() != ToolbarMode.SEARCH) {
                    return false
                }

                // A query starting with a slash is passed to runCommand without it, so "/abc" runs
                // "abc"; it is searched only if runCommand returns false. Empty or null queries
                // are always submitted as a search.
                if (TextUtils.isEmpty(query) || query!![0] != '/' || !settingsHolder.runCommand(query.substring(1))) {
                    // Not a handled command, submit it as a search.
                    launcherContext.toolbarPresenter.submitSearch(searchView!!)
                }
                return true
            }

            // Ignored when destroyed or when search is off in the home settings; otherwise the
            // text goes to the search or icon-search screen, with null treated as an empty query.
            // It always returns true.
            override fun onQueryTextChange(query: String?): Boolean {
                if (isDestroyed || !launcherContext.settingsModel().homeSettings().isSearchEnabled()) {

                } else if (launcherContext.toolbarPresenter.mode() == ToolbarMode.SEARCH) {
                    val screen = launcherContext.toolbarPresenter.currentScreen() as SearchScreen
                    screen.refreshQuery(query ?: "")
                } else if (launcherContext.toolbarPresenter.mode() == ToolbarMode.CUSTOM_ICON_SEARCH) {
                    val screen = launcherContext.toolbarPresenter.currentScreen() as SearchCustomIconsScreen
                    screen.search(query ?: "")
                }

                return true
            }
        })
        // In SEARCH mode without an override it closes search; every path returns false, so the
        // search view still runs its own close handling.
        searchView!!.setOnCloseListener {
            if (isDestroyed) {

            } else if (launcherContext.toolbarPresenter.mode() == ToolbarMode.SEARCH) {
                if (launcherContext.toolbarPresenter().hasSearchOverride()) {
                    return@setOnCloseListener false
                }

                homeController!!.closeSearch()
            }

            false
        }

        // Null values are ignored. Enabled automatic search expands the field by setting
        // isIconified to false; if it is still collapsed afterwards, the same value is set once
        // more. The title shows only while the field is collapsed.
        launcherContext.settingsModel().homeSettings().automaticSearch().observe(this, Observer { enableAutomaticSearch ->
            if (!isDestroyed) {
                if (enableAutomaticSearch != null) {
                    searchView!!.isIconified = !enableAutomaticSearch

                    // Apply again if the first call did not take effect.
                    if (searchView!!.isCollapsed() == enableAutomaticSearch) {
                        searchView!!.isIconified = !enableAutomaticSearch
                    }

                    titleText!!.visibility = if (searchView!!.isCollapsed()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    /**
     * true maps to SCREEN_ORIENTATION_UNSPECIFIED and false to SCREEN_ORIENTATION_NOSENSOR;
     * onCreate passes the allow_rotation resource.
     */
    private fun setRequestedOrientation(locked: Boolean) {
        requestedOrientation = if (locked) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    /**
     * Undoes the onCreate registrations: scrollbar, preference listener, activity registry and the
     * statePresenter insets listener, then tells homeController. The global layout listener has
     * already removed itself in onGlobalLayout.
     */
    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true

        scrollbarController.detach()
        launcherContext.prefs.unregisterOnSharedPreferenceChangeListener(this)
        launcherContext.activityRegistry().unregister(this)

        insetsHelper!!.removeListener(statePresenter)
        homeController!!.onDestroy()
    }

    /**
     * Always returns true: when the base class does not take the press, it goes to
     * openSettingsOrNothing, so back does not leave the home screen this way.
     */
    override fun consumesBackPress(): Boolean {
        return if (super.consumesBackPress()) {
            true
        } else {
            homeController!!.openSettingsOrNothing()
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The home page's request carries over to a window made again (it stays attached).
        systemBars.setHideStatusBar(launcherContext.windowBars.hideStatusBar)
        // Publishes this activity's systemBars as the shared windowBars after copying the previous
        // status-bar request into it.
        launcherContext.windowBars = systemBars
        ViewUtils.instance.updateRtlState(resources)
        setRequestedOrientation(resources.getBoolean(R.bool.allow_rotation))

        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(launcherContext.themeManager().themeResId())

        setContentView(R.layout.home_activity)
        // homeController and insetsHelper must exist before initViews, whose listeners call into
        // them.
        homeController = HomeController(this, launcherContext)
        insetsHelper = launcherContext.itemListener

        initViews()

        // Must follow initViews, which creates scrollbarController; bindObservers below uses
        // statePresenter.
        statePresenter = scrollbarController.presenter()
        navigation = HomeNavigation(launcherContext, this)
        insetsHelper!!.addListener(statePresenter, false)
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        bindObservers()
        launcherContext.prefs.registerOnSharedPreferenceChangeListener(this)
        launcherContext.activityRegistry().register(this, false)
        launcherContext.startupTasks.run(launcherContext)
        updateStatusBarVisibility()

        homeController!!.onCreate()

        Configuration(resources.configuration)
        // Each exit request runs against this activity, which then finishes.
        launcherContext.toolbarPresenter.exitRequests().observe(this, Observer { e ->
            e.execute(this)
            finish()
        })

        // For the edit-setting action, the setting editor opens only when the intent carries no
        // bundle, meaning a new setting rather than an edit of a saved one.
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING") {
            val isFirstTime = !LocaleSettingIntent.hasBundle(intent)

            if (isFirstTime) {
                launcherContext.localePlugin.showSettingEditor(this)
            }
        }
    }

    /**
     * Removes itself first so it runs once, and sets layoutReady even when destroyed, so later
     * inset and layout callbacks can run. Then it applies insets and passes the window token, if
     * there is one, to the theme manager.
     */
    override fun onGlobalLayout() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true

        if (isDestroyed) {
            return
        }

        updateLayoutInsets()

        val currentToken = currentWindowToken()
        currentToken?.let {
            launcherContext.themeManager().setWindowToken(it)
        }
    }

    /**
     * Top inset 24, bottom 48, density 2.75, toolbarBoxHeight 150, topOffset 100 gives
     * bottomMargin min(48+22, 150) = 70, topMargin min(60, 100) = 60 and a side content inset of
     * 36. Guideline params are written back only when their value changed.
     */
    private fun updateLayoutInsets() {
        val sideMargin = insetsHelper!!.systemTopInset
        val baseBottomMargin = insetsHelper!!.systemBottomInset

        // Move the guidelines to the current insets.
        val topParams = guidelineTop!!.layoutParams as ConstraintLayout.LayoutParams
        if (topParams.guideBegin != sideMargin) {
            topParams.guideBegin = insetsHelper!!.systemTopInset
            guidelineTop!!.layoutParams = topParams
        }
        val bottomParams = guidelineBottom!!.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != baseBottomMargin) {
            bottomParams.guideEnd = insetsHelper!!.systemBottomInset
            guidelineBottom!!.layoutParams = bottomParams
        }

        val desiredBottomMargin = baseBottomMargin + (8f * insetsHelper!!.density).toInt()
        val bottomMargin = desiredBottomMargin.coerceAtMost(insetsHelper!!.toolbarBoxHeight)
        val desiredTopMargin = (sideMargin * 2.5).toInt()
        val topMargin = desiredTopMargin.coerceAtMost(insetsHelper!!.topOffset)

        // Apply top margin.
        scrollbarController.setInsets(sideMargin, topMargin)

        // Size the scrims; the bottom one only shows above a large navigation bar.
        scrimViewTop!!.layoutParams = scrimViewTop!!.layoutParams.apply {
            height = topMargin
        }
        // The bottom scrim shows only when the bottom inset is larger than the
        // max_gesture_nav_bar_size dimension; without it, the list gets no bottom content inset.
        val needsScrimBottom = baseBottomMargin > getDimensionRes(R.dimen.max_gesture_nav_bar_size)
        scrimViewBottom!!.visibility = if (needsScrimBottom) View.VISIBLE else View.GONE
        if (needsScrimBottom) {
            scrimViewBottom!!.layoutParams = scrimViewBottom!!.layoutParams.apply {
                height = bottomMargin
            }
        }

        scrollbarView!!.setContentInsets((sideMargin * 1.5f).toInt(), if (needsScrimBottom) bottomMargin else 0)
        // The container height given is the root's current height, so it tracks layout changes as
        // well as inset changes.
        insetsHelper!!.updateContainerHeight(rootView.height)

        toolbar!!.layoutParams = (toolbar!!.layoutParams as ConstraintLayout.LayoutParams).apply {
            height = insetsHelper!!.toolbarBoxHeight
        }

        // The toolbar height may have changed, and the clip rectangle depends on it.
        updateClipBounds()

        rootView.requestLayout()
        rootView.invalidate()
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Skipped until the first global layout has applied insets.
        if (!layoutReady) {
            return
        }

        // Only vertical changes recompute insets; a change to width alone does not.
        if (oldTop != top || oldBottom != bottom) {
            updateLayoutInsets()
        }
    }

    override fun onApplyWindowInsets(v: View?, insets: WindowInsets): WindowInsets {
        // Layout is recomputed only when updateWindowInsets returns true and the first layout is
        // done; the insets are returned unchanged in every case.
        if (!isDestroyed && insetsHelper!!.updateWindowInsets(insets) && layoutReady) {
            updateLayoutInsets()
        }
        return insets
    }

    override fun onAttachedToWindow() {
        // The decor view may have no token yet, so the token is also passed on from
        // onGlobalLayout.
        val currentToken = currentWindowToken()
        currentToken?.let {
            launcherContext.themeManager().setWindowToken(it)
        }
    }

    fun currentWindowToken(): IBinder? {
        // peekDecorView returns null instead of creating the decor view, so this yields null early
        // in the lifecycle.
        val view = window.peekDecorView()
        return view?.windowToken
    }

    override fun onSystemBarsChanged(change: SystemBars.Change) {
        updateStatusBarVisibility()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Intent.ACTION_MAIN == intent.action) {
            // The flag passed is true only when the window has focus and the intent lacks
            // FLAG_ACTIVITY_BROUGHT_TO_FRONT, for example a home press while home is already in
            // front.
            homeController!!.onHomeIntent(this, hasWindowFocus && intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        }
    }

    override fun onPause() {
        // Clears the current entry before super.onPause, while onResume marks it only after
        // super.onResume.
        launcherContext.resumeTracker().setCurrent(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        launcherContext.resumeTracker().markCurrent()
    }

    override fun onStart() {
        super.onStart()
        homeController!!.onStart()
    }

    override fun onStop() {
        super.onStop()
        homeController!!.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }

    /**
     * Only the hide-status-bar key matters here; other keys and a null key are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
            updateStatusBarVisibility()
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle, so LiveData stops delivering after
     * destruction. Null pages and null snap values are ignored.
     */
    private fun bindObservers() {
        // Observe pages within the scrollbar
        val scrollbarPresenter = launcherContext.scrollbarPresenter()
        scrollbarPresenter.pages().observe(this, Observer { pages ->
            pages?.let {
                statePresenter.setPages(it)
            }
        })

        scrollbarPresenter.snapToGrid().observe(this, Observer { snapGrid ->
            snapGrid?.let {
                statePresenter.setSnapToGrid(it)
            }
        })

        // Observe the toolbar properties
        val toolbarPresenter = launcherContext.toolbarModel()
        // A non-null title is shown and opens the toolbar; null closes it and leaves the old text
        // in place.
        toolbarPresenter.title().observe(this, Observer { e ->
            val visible = e != null
            if (visible) {
                titleText!!.text = e
            }
            setSearchOpen(visible)
        })
        // A null value counts as false and hides the search field.
        toolbarPresenter.searchVisible().observe(this, Observer { searchMode ->
            searchView!!.visibility = if (searchMode == true) View.VISIBLE else View.GONE
        })
        toolbarPresenter.displayHomeAsUp().observe(this, Observer { displayHomeAsUpEnabled ->
            if (displayHomeAsUpEnabled == null) {
                return@Observer
            }

            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled)
                setHomeButtonEnabled(displayHomeAsUpEnabled)
            }
        })
        // Old and new icon present: hide, then show again once hidden if the model still wants the
        // FAB. Only old: hide. Only new: show. Neither: hide. Errors raised in the hide callback
        // are logged, not thrown.
        toolbarPresenter.fabIcon().observe(this, Observer { fabIcon ->
            val drawable = fabIcon?.drawable()
            val hasOldFab = fab!!.drawable != null
            val hasNewFab = drawable != null

            fab!!.setImageDrawable(drawable)
            if (hasOldFab) {
                if (hasNewFab) {
                    // Animate out, then back in once the first animation is done.
                    fab!!.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                        override fun onHidden(button: FloatingActionButton) {
                            try {
                                if (!isDestroyed && toolbarPresenter.isFabVisible()) {
                                    fab!!.show()
                                }
                            } catch (e: Exception) {
                                LauncherUtils.logException(e)
                            }

                        }
                    })
                } else {
                    fab!!.hide()
                }
            } else if (hasNewFab) {
                fab!!.show()
            } else {
                fab!!.hide()
            }
        })
        // Applies toolbar, text and accent colors to the toolbar, title, the wrapped icons, search
        // field, scrollbar and FAB; null themes are ignored.
        launcherContext.themeManager().colors().observe(this, Observer { theme ->
            theme?.let {
                ViewUtils.tintToolbar(it.toolbarColor(), toolbar!!)
                titleText!!.setTextColor(it.textColor())
                DrawableCompat.setTint(navigationIcon!!, it.textColor())
                DrawableCompat.setTint(overflowIcon!!, it.textColor())
                searchView!!.setColors(it.accentColor(), it.textColor())
                statePresenter.setColors(it.toolbarColor(), it.textColor())
                launcherContext.toolbarModel().applyFabColors(fab!!, it.accentColor(), it.toolbarColor())
            }
        })

        val setupPagePresenter = launcherContext.settingsModel().homeSettings()
        setupPagePresenter.welcomeVisible().observe(this, Observer { shouldShowWelcomeDialog ->
            if (shouldShowWelcomeDialog != null) {
                scrollbarController.setWelcomeVisible(shouldShowWelcomeDialog)
            }
        })
        // Attached after its observers are in place.
        setupPagePresenter.attach(this)
    }

    private fun updateStatusBarVisibility() {
        // The status bar is hidden only when the preference is on, systemBars requests hiding and
        // systemBars reports it can hide it.
        setStatusBarHidden(launcherContext.prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false) && systemBars.hideStatusBar && systemBars.canHideStatusBar())
    }

    /**
     * Opening marks search as started in SEARCH mode and slides the toolbar down from above its
     * bottom edge over 300 ms. Closing closes the options menu and, if the toolbar is visible,
     * slides it up over 250 ms, then makes it INVISIBLE so it keeps its space.
     */
    private fun setSearchOpen(open: Boolean) {
        if (searchOpen == open) {
            return
        }

        searchOpen = open

        updateClipBounds()

        if (open) {
            if (launcherContext.toolbarPresenter().mode() == ToolbarMode.SEARCH) {
                launcherContext.settingsModel().homeSettings().setSearchStarted(true)
            }


            val toolbar = toolbar!!
            val toolbarAnimation = TranslateAnimation(0f, 0f, -toolbar.bottom.toFloat(), 0f)
            toolbarAnimation.duration = 300L
            toolbarAnimation.interpolator = ViewAnimations.enterInterpolator
            toolbar.startAnimation(toolbarAnimation)
            toolbar.visibility = View.VISIBLE
        } else {
            closeOptionsMenu()

            val toolbar = toolbar!!
            if (toolbar.visibility == View.VISIBLE) {
                val toolbarAnimation = TranslateAnimation(0f, 0f, 0f, -toolbar.bottom.toFloat())
                toolbarAnimation.duration = 250L
                toolbarAnimation.interpolator = ViewAnimations.exitInterpolator
                toolbarAnimation.setAnimationListener(object : SimpleAnimationListener() {
                    override fun onAnimationEnd(animation: Animation?) {
                        if (!isDestroyed) {
                            this@HomeActivity.toolbar!!.visibility = View.INVISIBLE
                        }
                    }
                })
                toolbar.startAnimation(toolbarAnimation)
            }
        }
    }

    /**
     * While open, the list is clipped from the toolbar's middle down: toolbar y 60 and height 150
     * give a top of 60 + 75 = 135. When closed, the clip is cleared with null.
     */
    private fun updateClipBounds() {
        val clipBounds: Rect?
        if (searchOpen) {
            // Clip the content from the middle of the toolbar down.
            val toolbarOffset = (toolbar!!.y + (toolbar!!.height / 2.0f)).toInt()
            clipBounds = Rect(0, toolbarOffset, scrollbarView!!.width, scrollbarView!!.height)
        } else {
            clipBounds = null
        }
        scrollbarView!!.setClipBounds(clipBounds)
    }

    /**
     * Passes each touch to the gesture helper and returns false, so the view still handles the
     * touch normally.
     */
    private class GestureTouchListener(private val gestureHelper: GestureHelper) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureHelper.onTouchEvent(event)
            return false
        }
    }
}
