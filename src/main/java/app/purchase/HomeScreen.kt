/*
 * Builds and maintains the home screen's sorted list of rows: a clock tile, an optional media
 * player, an optional widget, tutorial cards, and app rows made by four providers. Callbacks from
 * the data repository, notifications, channels, the clock and preferences all end in updateHsi or
 * setHsiVisible. Those two find an entry by binary search with HsiComparator and edit hsiList().
 * Only while the screen is registered do they tell the adapter or manager of the insert, change,
 * remove or move. The list must stay sorted by that comparator for the searches to hold.
 * Construction loads the list before setting initialized, and updateHsi and updateHsiList ignore
 * calls until then.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.util.GoogleSearchLauncher
import dralalio.launcher.util.ListUtil
import dralalio.launcher.util.ShortcutEntryList
import dralalio.launcher.widget.WidgetHolder
import dralalio.launcher.widget.IconScaler as WidgetTile // the home widget tile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections

class HomeScreen(host: LauncherContext, private val adapter: HomeAdapter) :
		BaseScreen(host, ScreenType.HOME, arrayOf(
				4, 6, 9, 1, 7
		), null), ClockWidget.TimeListener, SingletonFeed.FeedListener, ModelListener, SharedPreferences.OnSharedPreferenceChangeListener, ModelObserver, TutorialProvider, NotificationManager.EntryListener
{
	// The widget row currently shown, or null. updateMediaSession compares its package with the
	// media session's package so that a player is not shown for an app whose widget is already on
	// screen.
	private var activeWidget: WidgetHolder? = null
	private var hideDesktopLabels: Boolean = false
	private val recentlyUsedHsi = RecentlyUsedProvider(host, this)
	private val calendarHsi = MostUsedAppsProvider(host, this)
	private var clockItem: ClockTile? = null
	private var mediaHsi: MediaHsi? = null
	private val clockHsi = AudioStateProvider(host, this)
	private val suggestionsHsi = SuggestionsProvider(host, this)
	private val notificationManager = host.notificationCenter
	private val prefs = host.prefs
	// Property initializers run in declaration order, so this read needs prefs to be declared
	// above it.
	private var showMostUsedTutorial = prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)

	// Built from the providers declared above it. Its order is the order in which createHsiFor and
	// loadHsiList offer an item, and the first provider returning a non-null entry wins.
	private val hsiSources = listOf<CardPresenter>(
			clockHsi,
			suggestionsHsi,
			recentlyUsedHsi,
			calendarHsi
	)

	private var showClock = host.prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
	private var showCalendar = host.prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)

    private var swapClockWithWidget = host.prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)

	private val hsiComparator = HsiComparator()
	private var googleButton = createGoogleButton()
	private var showMediaPlayer = prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)

	private var initialized = false

    val isSwapClockWithWidget: Boolean
        get() = swapClockWithWidget

	// Stores the flag in memory and in preferences. apply() writes asynchronously, so the
	// in-memory field is what the other methods read straight away.
	private fun setMostUsedTutorialShown(show: Boolean) {
		showMostUsedTutorial = show
		val editor = prefs.edit()
		editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", show)
		editor.apply()
	}

	init {
		// This runs before loadHsiList, because createHsiFor and loadHsiList read
		// hideDesktopLabels when they build entries.
		updateHideDesktopLabels(false)
		host.clockWidget.addListener(this)
		host.dataRepository.header.addListener(this)
		loadHsiList()
		// Set only after the initial load, so updateHsi and updateHsiList do nothing during
		// construction. The listeners registered below can only reach them once the list exists.
		initialized = true
		host.notificationCenter.addListener(this)
		host.dataRepository.addListener(this)
		prefs.registerOnSharedPreferenceChangeListener(this)
		host.channelManager.setListener(this)
		registerListeners()
		clockHsi.attach()
	}

	// Resetting SWAP_CLOCK_WITH_WIDGET from updateWidget also arrives here, because this object is
	// registered for preference changes.
	override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
		when (key) {
            "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> onSwapClockWithWidgetChanged()
            "dralalio.launcher.key.SHOW_CALENDAR", "dralalio.launcher.key.SHOW_CLOCK" -> reloadClockSettings()
            "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> updateHideDesktopLabels(true)
            "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
                showMediaPlayer = prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
                refreshMediaSession()
            }
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                setGoogleButton(createGoogleButton())
                host().screenManager.notifyChanged(this)
            }
        }
	}

	fun setGoogleButton(googleButton: ViewHolderData?) {
		this.googleButton = googleButton
	}

	override fun getViewHolder() = googleButton

	override fun onActiveSessionChanged(session: MediaSessionTracker.ActiveSession?) = updateMediaSession(session)

	// Decides which player, if any, should be in the list. If the preference is off or the session
	// ended, the shown player is removed. If the session keeps the same index, only its
	// notification state is pushed. Otherwise a new player is made, but only when no widget is
	// shown or the widget belongs to another package. In that last case hsi stays null and any
	// player is removed.
	private fun updateMediaSession(session: MediaSessionTracker.ActiveSession?) {
        val mediaHsi = mediaHsi

		if (!showMediaPlayer) {
			setClockItemOrWidget(null)
			return
		}

        if (mediaHsi != null) {
            if (session == null) {
                setClockItemOrWidget(null)
                return
            }
			// same session: only refresh the existing player
			if (mediaHsi.hostIndex == session.getIndex()) {
                mediaHsi.setNotificationState(session.getNotification())
				return
			}
		}

		var hsi: MediaHsi? = null
		val activeWidget = activeWidget
        if (session != null && (activeWidget == null
						|| activeWidget.widgetHolder().packageName != session.getController().packageName)) {
            hsi = MediaHsi(host(), session)
        }

		setClockItemOrWidget(hsi)
	}

	private fun refreshMediaSession() {
		// The safe calls make session null when the listener instance or its controller is absent,
		// which removes the player.
		val session = NotificationListener.getInstance()?.smartActionsController?.getActiveSession()
		updateMediaSession(session)
	}

	// Swaps the media entry, keeping at most one in the list. A new player is inserted, or
	// replaces the one shown (the two compare equal by HsiComparator, so they share the slot);
	// going from a player to null removes and releases it.
	private fun setClockItemOrWidget(hsi: MediaHsi?) {
		if (mediaHsi == hsi) return
		if (hsi != null) {
			setHsiVisible(hsi!!, true)
			mediaHsi?.release()
		}
		if (hsi == null) {
			setHsiVisible(mediaHsi!!, false)
            mediaHsi!!.release()
		}
        mediaHsi = hsi
        // Reports whether a player is shown after the swap.
        host().kustomVarSender.sendMediaPlayerState(hsi != null)
	}

	override fun createTutorialCard(data: Fingerprint.Data): Fingerprint {
		// Throws IllegalArgumentException for any other channel kind. Closing the card persists
		// the tutorial flag as false.
		require(data.model().kind() == ChannelKind.MOST_USED_EXPLANATION)
        return Fingerprint(data,
                titleRes = R.string.tutorial_recently_used,
                iconRes = R.drawable.ic_clock_24dp,
                type = HsiType.MOST_USED_INFO,
                onClose = { _, _ -> setMostUsedTutorialShown(false) }
        )
	}

	private fun updateHsis(items: Collection<Item>) {
		items.forEach { updateHsi(it) }
	}

	fun updateHsiListFrom(items: Collection<Item>) {
		updateHsis(items)
		showTutorialIfNeeded()
	}

	// Returns the first non-null entry from the providers in hsiSources order, or null when none
	// produces one. updateHsi treats null as "remove this item's row".
	private fun createHsiFor(item: Item): SectionedItem? {
		for (source in hsiSources) {
            val disposable = source.createItem(item)
			if (disposable != null) {
                val hsi = notificationManager.createHsi(host(), disposable) as SectionedItem
				if (hideDesktopLabels) hsi.setHideLabels(true)
                return hsi
            }
		}
		return null
	}

	override fun isClickable() = false

    override val isHeader: Boolean get() = true

	override val isVisibleInParent: Boolean
		get() {
			// Reading this property also refreshes the system bars as a side effect.
			host().systemBars().update()
			return true
		}

	// Refreshes three of the providers for the column, then rebuilds the rows for the changed
	// items. For any column other than 6 the favorites section's items are added to the set as
	// well.
	private fun updateHsiList(columnIndex: Int, changed: MutableSet<Item>) {
		if (!initialized) return
        clockHsi.onStateChanged(columnIndex)
        calendarHsi.onStateChanged(columnIndex)
        recentlyUsedHsi.onStateChanged(columnIndex)
		if (columnIndex != 6) {
			changed.addAll(host().dataRepository.favoritesSection.getItems())
		}
		updateHsiListFrom(changed)
	}

	private fun createGoogleButton(): ViewHolderData? {
		if (!prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) return null
		return host().context.getDrawable(R.drawable.ic_google)?.let { ViewHolderData(it) }
	}

	// Places, replaces, moves or removes the single row belonging to item. The old row is found by
	// a linear scan on item equality. The target index comes from binarySearch, which returns
	// -(insertion point) - 1 when no entry compares equal. It returns true when the list changed.
	private fun updateHsi(item: Item): Boolean {
		if (!initialized) return false
		val shown = isRegistered

		val newHsi = createHsiFor(item)

		var oldHsi: SectionedItem? = null
		var oldPosition = 0
		for (hsi in hsiList()) {
			if (hsi is SectionedItem && hsi.item == item) {
				oldHsi = hsi
				break
			}
			++oldPosition
		}

		if (newHsi == null) {
			if (oldHsi != null) {
				hsiList().removeAt(oldPosition)
				if (shown) {
                    adapter.removeAt(oldPosition)
				}
				return true
			}
			return false
		}

		// The old row is still in the list at this point, so newPosition is computed relative to
		// the list before the removal below.
		var newPosition = ListUtil.insertionIndex(findPosition(newHsi, hsiList()))

		if (oldHsi == null) {
			hsiList().add(newPosition, newHsi)
			if (shown) {
				adapter.insertAt(newPosition)
			}
			return true
		}

		if (oldPosition == newPosition) {
			hsiList()[oldPosition] = newHsi
			if (shown) {
                adapter.changeAt(oldPosition)
			}
			return true
		}

		// Example: the list is [A, old, C] and the binary search puts the new row at index 3. The
		// old row compares lower, so after removing it the list has two entries and the row goes
		// in at index 2, the end.
		val compResult = hsiComparator.compare(oldHsi, newHsi)
		hsiList().removeAt(oldPosition)
		// the removed entry sorted before the new one, so the target index shifts down
		if (compResult < 0) newPosition--
		hsiList().add(newPosition, newHsi)
		if (shown) {
            manager.moveItem(oldPosition, newPosition)
		}
		return true
	}

	private fun findPosition(hsi: BaseItem, list: List<BaseItem>): Int {
		return Collections.binarySearch(list, hsi, hsiComparator)
	}

	// Rebuilds the list from scratch. Each provider's apps are checked against rows added by
	// earlier providers (only up to the size when that provider started), so an item already taken
	// by a previous provider is skipped. Channel cards, the clock tile and the header widget are
	// then placed through setHsiVisible.
	private fun loadHsiList() {
		setHsiList(ArrayList())

		for (source in hsiSources) {
			val size = hsiList().size
			for (item in source.getApps()) {
				var i = 0
				while (i < size) {
					val hsi = hsiList()[i]
					if (hsi is SectionedItem && hsi.item == item) {
						break
					}
					++i
				}
				if (i == size) {
                    val disposable = source.createItem(item)
					if (disposable != null) {
                        val hsi = notificationManager.createHsi(host(), disposable) as SectionedItem
						if (hideDesktopLabels) hsi.setHideLabels(true)
						hsiList().add(hsi)
					}
				}
			}
		}
		showTutorialIfNeeded()
		// onChannelAdded builds each card through the channel's own createTutorialCard and inserts
		// it.
		for (i in host().channelManager.channels().iterator().withIndex()) {
			onChannelAdded(i.value)
		}
		reloadClockHsi()
		updateMediaWidget()
	}

	// Builds the rows again from the sources, for a feed that was set without telling its listeners
	// (MediaPanel sets the media apps so); the media player, kept aside, goes back in.
	fun reload() {
		loadHsiList()
		mediaHsi?.let { setHsiVisible(it, true) }
		if (isRegistered) manager.refresh()
	}

	// Shows or removes the widget row according to the repository's header item.
	fun updateMediaWidget() {
		updateWidget(host().dataRepository.header.item)
	}

	private fun showTutorialIfNeeded() {
		if (showMostUsedTutorial) host().channelManager.sendTutorial(ChannelKind.MOST_USED_EXPLANATION, this)
	}

	// True only when the flag is on, the favorites section is not empty, and at least one
	// MOST_USED row exists.
	override fun shouldShowTutorial(channelType: ChannelKind): Boolean {
		require(channelType == ChannelKind.MOST_USED_EXPLANATION)
		if (!showMostUsedTutorial || host().dataRepository.favoritesSection.getItems().isEmpty()) return false
		for (hsi in hsiList()) {
			if (hsi.getType() == HsiType.MOST_USED) {
				return true
			}
		}
		return false
	}

	override fun onUnbind() { GoogleSearchLauncher.onUnbind(host().context) }

	override fun onBind() { GoogleSearchLauncher.onBind(host().context) }

	override fun isSwitchable(): Boolean {
		// Reading this starts the assist action on every call and always answers true.
		GoogleSearchLauncher.startAssist(host().context)
		return true
	}

	// Scrolls to the clock tile on each tick, but only while this is the current screen.
	// onTimeChanged scrolls unconditionally.
	override fun onTick(time: Long) {
		if (manager.currentScreen() == this)
			scrollToAtAGlance()
	}

	override fun onItemsChanged(columnIndex: Int, added: List<Item>, removed: List<Item>, favoritesChanged: List<Item>, pinnedChanged: List<Item>) {
		super.onItemsChanged(columnIndex, added, removed, favoritesChanged, pinnedChanged)
		// A LinkedHashSet drops items that appear in both lists and keeps their first-seen order
		// for updateHsis.
		val changed: MutableSet<Item> = LinkedHashSet()
		changed.addAll(added)
		changed.addAll(removed)
		updateHsiList(columnIndex, changed)
	}

	override fun onItemAdded(columnIndex: Int, item: Item) {
		super.onItemAdded(columnIndex, item)
		val changed: MutableSet<Item> = LinkedHashSet()
		changed.addAll(host().dataRepository.sections[columnIndex]!!.getItems())
		changed.add(item)
		updateHsiList(columnIndex, changed)
	}

	override fun onItemSet(columnIndex: Int, item: Item) {
		super.onItemSet(columnIndex, item)
		val changed: MutableSet<Item> = LinkedHashSet()
		changed.addAll(host().dataRepository.sections[columnIndex]!!.getItems())
		changed.add(item)
		updateHsiList(columnIndex, changed)
	}

	override fun onFeedChanged(index: Int, oldItem: Item?, newItem: Item?) {
		if (index == 5) {
			updateWidget(newItem)
		}
	}

	override fun onEntryChanged(key: PackageUserKey, remove: Boolean) {
		// The app's rows are bound again, so their dot follows its notifications.
		val shown = isRegistered
		for (i in hsiList().indices) {
			val hsi = hsiList()[i]
			if (hsi is SectionedItem && hsi.item.getSettings() == key && shown) adapter.changeAt(i)
		}
	}

	override fun onItemsChanged(favorites: List<Item>, pinned: List<Item>, apps: List<Item>) {
		if (!initialized) return
		// The whole view is refreshed when pinned items change, because no single row is updated
		// for them here.
		if (isRegistered && !pinned.isEmpty()) manager.refresh()
		if (apps.isNotEmpty()) {
			for (source in hsiSources) {
				source.onAppsChanged(apps)
			}
			val changed = ShortcutEntryList<Item>()
			changed.addAll(apps)
			changed.addAll(host().dataRepository.favoritesSection.getItems())
			updateHsiListFrom(changed)
		}
	}

	// With null, the widget row is removed and the swap preference is reset to false, which comes
	// back through onSharedPreferenceChanged. If the live session belongs to the removed widget's
	// package, the player that the widget suppressed is offered again. Otherwise the header item
	// is cast to WidgetTile, and the cast throws for any other type.
	private fun updateWidget(item: Item?) {
		if (item == null) {
			val widget = activeWidget ?: return
			setHsiVisible(widget, false)
			activeWidget = null
            if (swapClockWithWidget) {
                val prefs = host().prefs
                val editor = prefs.edit()
                editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
                editor.apply()
            }
			val session = NotificationListener.getInstance()?.smartActionsController?.getActiveSession()
			if (session?.getController()?.packageName == widget.widgetHolder().packageName) refreshMediaSession()
			return
		}
        val widgetTile = item as WidgetTile
        val widgetHsi = WidgetHolder(host(),
				widgetTile,
                if (swapClockWithWidget) host().itemListener.topOffset else 0)
		val mediaHsi = mediaHsi
		setHsiVisible(widgetHsi, true)
		activeWidget = widgetHsi
		// The widget and player of the same app are never shown together, and the widget wins.
		if (mediaHsi != null && widgetHsi.widgetHolder().packageName == mediaHsi.getMediaPackageName()) {
			setClockItemOrWidget(null)
		}
	}

	// Uses HsiComparator equality, not identity. A found entry is replaced in place when visible
	// and removed otherwise, and an entry not found is inserted at its sorted index. This works
	// because a fresh ClockTile, MediaHsi or WidgetHolder compares equal to the one it supersedes.
	private fun setHsiVisible(hsi: BaseItem, visible: Boolean) {
        if (hsi !is BaseItem) throw RuntimeException()
		val shown = isRegistered
		var position = findPosition(hsi, hsiList())
		if (position < 0) {
			position = ListUtil.insertionIndex(position)
			hsiList().add(position, hsi)
			if (shown) adapter.insertAt(position)
		} else if (visible) {
			hsiList()[position] = hsi
			if (shown) adapter.changeAt(position)
		} else {
			hsiList().removeAt(position)
			if (shown) adapter.removeAt(position)
		}
	}

	private fun onSwapClockWithWidgetChanged() {
		// The old tile is removed before the flag changes, then reloadClockHsi inserts a tile
		// built with the new flag.
		if (clockItem != null) setHsiVisible(clockItem!!, false)
        swapClockWithWidget = host().prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
		val settings = host().itemListener
		val heightDiff: Int
        if (swapClockWithWidget) {
            val widgetTile = host().dataRepository.header.item as WidgetTile?
            val height = widgetTile?.heightValue ?: 0
            // Example: topOffset 300 and a widget 200 high give clampWidgetHeight(100). With no
            // header widget the height is 0, so the full topOffset is clamped.
            heightDiff = settings.clampWidgetHeight(settings.topOffset - height)
		} else heightDiff = settings.computeDefaultTopPadding()
		settings.favoritesTopPadding = heightDiff
		settings.saveFavoritesTopPadding()
		reloadClockHsi()
		updateMediaWidget()
		// The scroll-to-top command is sent after a 100 ms delay in the host's coroutine scope,
		// once the rows above have been replaced.
		host().launch {
            delay(100)
            host().platform.resultHolder.sendCommand(HomeCommand.SMOOTH_SCROLL_TO_TOP)
        }
	}

    override fun onChannelAdded(model: ChannelModel) {
        val data = Fingerprint.Data(host(), model)
        putHsi(model.channel().createTutorialCard(data), true)
	}

	override fun onChannelChanged(model: ChannelModel) {
        val channelType = model.kind()
		// Only the first card whose channel matches is refreshed. putHsi with false removes that
		// entry.
		val currentHsi = hsiList().firstOrNull { it is Fingerprint && it.channel() == channelType }
		if (currentHsi != null) {
			putHsi(currentHsi, false)
		}
	}

	internal fun getCalendarHsi() = calendarHsi

	fun putHsi(hsi: BaseItem, visible: Boolean) {
		setHsiVisible(hsi, visible)
		showTutorialIfNeeded()
	}

	// Does nothing when the player is not in the list or the screen is not registered. A partial
	// update passes payload 2 to the adapter instead of rebinding the whole row.
	fun refreshMediaHsi(hsi: MediaHsi, partial: Boolean) {
		val position = findPosition(hsi, hsiList())
		if (position < 0 || !isRegistered) return
		if (partial) {
			adapter.partialChangeAt(position, 2)
		} else {
			adapter.changeAt(position)
		}
	}

	fun getSuggestionsHsi() = suggestionsHsi

	fun reloadClockHsi() {
        // While swapping, the clock tile is built with its clock part off and -2 as its height
        // argument. Otherwise it gets the current top offset.
        val widgetHeight = if (swapClockWithWidget) -2 else host().itemListener.topOffset
        val hsi = ClockTile(host(), showClock && !swapClockWithWidget, showCalendar, swapClockWithWidget, widgetHeight)
        setHsiVisible(hsi, true)
		clockItem = hsi
	}

	private fun reloadClockSettings() {
		showClock = host().prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
		showCalendar = host().prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
		reloadClockHsi()
	}

    override fun onSwapClockWithWidget(oldSettings: ItemListener) {
        super.onSwapClockWithWidget(oldSettings)
        reloadClockHsi()
        updateMediaWidget()
    }

    fun onTimeChanged() {
		scrollToAtAGlance()
	}

	// Finds the clock tile by equality and scrolls to it. An error is logged only when the list
	// has rows but none of them is the clock tile.
	private fun scrollToAtAGlance() {
		for (i in hsiList().indices) if (hsiList()[i] == clockItem) {
			manager.scrollTo(i)
			return
		}
		if (hsiList().isNotEmpty()) {
			logError(RuntimeException("AtAGlanceHsi not found, hsiList: ${hsiList()}"))
		}
	}

	// With refresh false, only the field is read, as the constructor needs. With true, every
	// existing row is updated and redrawn if registered.
	fun updateHideDesktopLabels(refresh: Boolean) {
		hideDesktopLabels = prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
		if (refresh) {
			for (hsi in hsiList()) {
				hsi.setHideLabels(hideDesktopLabels)
			}
			if (isRegistered) {
                manager.refresh()
			}
		}
	}

	override fun attach() {
		super.attach()
		host().systemBars().setHideStatusBar(true)
		host().systemBars().update()
	}

	override fun unbind() {
		super.unbind()
		host().systemBars().setHideStatusBar(false)
	}

	// Unregisters in turn from the header feed, the data repository, preferences, the clock and
	// the channel manager.
	override fun destroy() {
		super.destroy()
		host().dataRepository.header.removeListener(this)
		host().dataRepository.removeListener(this)
		prefs.unregisterOnSharedPreferenceChangeListener(this)
		host().clockWidget.removeListener(this)
		host().channelManager.setListener(null)
	}

	fun scrollToActiveWidget() {
		if (activeWidget == null) return
		for (item in hsiList().indices) {
			if (hsiList()[item] == activeWidget) {
				manager.scrollTo(item)
				return
			}
		}
	}

	class HsiComparator : Comparator<BaseItem> {
		override fun compare(lhs: BaseItem, rhs: BaseItem): Int {
			// Rows sort by type ordinal first and then by position. For example, ordinals 2 and 5
			// give -3, so the first row goes first. Equal type and position give 0, which
			// setHsiVisible treats as the same row.
			var result = lhs.getType().ordinal - rhs.getType().ordinal
			if (result == 0) result = lhs.position - rhs.position
			return result
		}
	}
}
