/*
 * Builds the rows of an options dialog for one item (an app, a shortcut, a widget or a Sesame
 * item) or for settings, and runs the chosen action when a row is tapped. At construction, `init`
 * picks a builder by the item's type, and the builders turn each `DetailAction` into a row through
 * `createItem` or `createMediaItem`. Rows are kept in a `SortedList` ordered by `DetailAction`
 * order, and its callback forwards every change to the `RecyclerView` notify methods. Actions
 * whose ordinal is above `MORE` are held back and only added when the "more" row is tapped. Each
 * view holder registers the adapter's click listener when it is created. At click time the
 * listener finds the row by position, sends switch rows to `toggleItem` and all other rows to one
 * branch per action, then dismisses the dialog unless that branch returned early.
 */
package app.purchase

import androidx.core.content.ContextCompat
import android.content.ActivityNotFoundException
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameShortcutItem
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.widget.WidgetActions
import dralalio.launcher.widget.WidgetPicker
import dralalio.launcher.widget.WidgetTile
import dralalio.launcher.util.LauncherUtil.lazyOf
import dralalio.launcher.util.ViewUtils
import java.util.ArrayList
import java.util.Collections

class DetailsAdapter(
        private val launcher: LauncherContext,
        private val actions: DetailsDialog,
        private val viewModel: DetailsDialogModel,
        isSettings: Boolean) : RecyclerView.Adapter<DetailsAdapter.TileViewHolder>() {

    private val context = launcher.context
    /**
     * Only one instance is ever made, so its `stableId` stays fixed; this lets
     * `differ.remove(moreItem)` in `expandItems` find the row that `init` added.
     */
    private val moreItem by lazyOf {
        MoreItem(DetailAction.MORE, StableIds.next(), RowViewType.DVT_MORE)
    }
    /**
     * Rows are sorted by `DetailItem.compareTo`. Because `areContentsTheSame` is always false,
     * re-adding a row with an existing `stableId` replaces it and always triggers a change
     * notification.
     */
    private val differ = SortedList(DetailItem::class.java, object : SortedList.Callback<DetailItem>() {
        override fun areContentsTheSame(item1: DetailItem, item2: DetailItem): Boolean = false

        override fun compare(item1: DetailItem, item2: DetailItem): Int = item1.compareTo(item2)

        // Rows count as the same only by `stableId`. Every builder draws a fresh id from
        // `StableIds.next()`, so two rows with the same action stay distinct.
        override fun areItemsTheSame(item1: DetailItem, item2: DetailItem): Boolean =
            item1.stableId == item2.stableId

        // `SortedList` passes (position, count) here, not a start and end position, which matches
        // what `notifyItemRangeChanged` expects.
        override fun onChanged(first: Int, second: Int) {
            this@DetailsAdapter.notifyItemRangeChanged(first, second)
        }

        // The second argument is a count of inserted rows.
        override fun onInserted(first: Int, second: Int) {
            this@DetailsAdapter.notifyItemRangeInserted(first, second)
        }

        // The second argument is a count of removed rows.
        override fun onRemoved(first: Int, second: Int) {
            this@DetailsAdapter.notifyItemRangeRemoved(first, second)
        }

        // The arguments are the from and to positions of a single moved row.
        override fun onMoved(first: Int, second: Int) {
            this@DetailsAdapter.notifyItemMoved(first, second)
        }
    })
    /**
     * Read once at construction. It picks the builder in `init` and is the item handed to the
     * editor in `EDIT_ICON_OR_NAME`; the other click branches read the model again through
     * `getShortcutInfo`.
     */
    private val itemInfo = viewModel.getItemInfo()

    // actions ordered after MORE; they are only added once the "more" row is tapped
    private val visibleItems: List<DetailItem>

    /**
     * This is the base row. A plain instance is used for the divider, which draws nothing and
     * ignores taps because `isEnabled` is false.
     */
    open inner class DetailItem(
            val action: DetailAction,
            val stableId: Long,
            val viewType: RowViewType) : Comparable<DetailItem> {

        private var order = 0

        open fun isEnabled() = false

        // Rows sort by `DetailAction` declaration order first. `order` stays 0 for every row here,
        // so two rows with the same action compare as 0, and `SortedList` keeps both because their
        // `stableId` values differ.
        override fun compareTo(other: DetailItem): Int {
            val cmp = action.compareTo(other.action)
            return if (cmp == 0)
                order - other.order
            else
                cmp
        }

        // Does nothing by default, so divider and "more" rows can bind to a plain `TileViewHolder`
        // without a cast.
        open fun bind(holder: RecyclerView.ViewHolder) = Unit

        // Called by the click listener only for switch rows, and only after `toggleItem` accepts
        // the change.
        open fun onClick2(holder: RecyclerView.ViewHolder, v: View) = Unit
    }

    /**
     * The default parameters are resolved from resource ids only when the caller gives no object.
     * For example, `createItem(UNINSTALL)` passes `iconId` and `titleId`, so `icon` and `title`
     * are loaded from resources and `summary` stays null. `enabled = false` makes a text-only row
     * that ignores taps.
     */
    open inner class ActionItem(
            action: DetailAction,
            iconId: Int = 0,
            icon: Drawable? = if (iconId != 0) context.getDrawable(iconId) else null,
            titleId: Int = 0,
            title: CharSequence? = if (titleId != 0) context.getString(titleId) else null,
            summaryId: Int = 0,
            summary: CharSequence? = if (summaryId != 0) context.getString(summaryId) else null,
            stableId: Long = StableIds.next(),
            viewType: RowViewType = RowViewType.DVT_DEFAULT,
            private var enabled: Boolean = true) : DetailItem(action, stableId, viewType) {

        private val icon: Drawable? = icon
        private val title: CharSequence? = title
        private val summary: CharSequence? = summary

        final override fun isEnabled(): Boolean {
            return enabled
        }

        /**
         * Casts to `ActionViewHolder`, so an `ActionItem` may only use the DEFAULT, SECONDARY_TEXT
         * or SWITCH view types. The safe calls skip any view a layout lacks. The summary is hidden
         * when null or empty, so a recycled holder never shows the summary of its previous row.
         */
        override fun bind(holder: RecyclerView.ViewHolder) {
            super.bind(holder)
            val actionHolder = holder as ActionViewHolder
            actionHolder.iconView?.setImageDrawable(icon)
            actionHolder.titleView?.text = title
            actionHolder.summaryView?.let {
                if (!summary.isNullOrEmpty()) {
                    it.visibility = View.VISIBLE
                    it.text = summary
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A switch row whose starting state is `checked`. The explicit `stableId` and `viewType`
     * arguments replace the `ActionItem` defaults.
     */
    inner class SwitchItem(
            action: DetailAction,
            stableId: Long,
            viewType: RowViewType,
            icon: Drawable?,
            title: CharSequence?,
            summary: CharSequence?,
            private val checked: Boolean) : ActionItem(
            action,
            icon = icon,
            title = title,
            summary = summary,
            stableId = stableId,
            viewType = viewType) {

        /**
         * Sets the switch from the `checked` value given at construction, not from its current
         * on-screen state.
         */
        override fun bind(holder: RecyclerView.ViewHolder) {
            super.bind(holder)
            (holder as SwitchViewHolder).toggle.isChecked = checked
        }

        /**
         * Flips the on-screen switch after the click listener has already applied the new state
         * through `toggleItem`.
         */
        override fun onClick2(holder: RecyclerView.ViewHolder, v: View) {
            super.onClick2(holder, v)
            (holder as SwitchViewHolder).toggle.toggle()
        }
    }

    /**
     * The expand row. It has no `bind`, and its tap is handled by the `MORE` branch of the click
     * listener.
     */
    inner class MoreItem(action: DetailAction, stableId: Long, viewType: RowViewType) :
            DetailItem(action, stableId, viewType) {
        private val enabled = true

        override fun isEnabled(): Boolean {
            return enabled
        }
    }

    /**
     * Runs once for each holder, from the `TileViewHolder` constructor. The position is read at
     * click time, so the listener still finds the right row after `expandItems` inserts or removes
     * rows.
     */
    private fun attachClickListener(holder: TileViewHolder, view: View) {
        view.setOnClickListener { clickedView ->
            val position = holder.bindingAdapterPosition
            // The holder has no current adapter position, so there is no row to act on.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = differ.get(position)
            // Divider rows and the disabled text rows (system-app and calendar tips) stop here
            // without any effect.
            if (!item.isEnabled()) return@setOnClickListener
            // Switch rows skip analytics and the action branches, but still reach
            // `actions.dismiss()` whether or not `toggleItem` accepted the change.
            if (holder is SwitchViewHolder) {
                // This is the state the switch will have after the tap: an unchecked switch asks
                // for `checked = true`.
                val checked = !holder.toggle.isChecked
                if (toggleItem(item, checked)) {
                    item.onClick2(holder, clickedView)
                }
            } else {
                // Recorded before the action runs, so it is logged even for `MORE` and for
                // branches that return early or throw.
                launcher.analytics.recordAction(item.action)
                when (item.action) {
                    // The cast holds because `SHORTCUT_ADD` is offered only by
                    // `buildSpecificShortcutItems`, for an unpinned `ShortcutInfo2`.
                    DetailAction.SHORTCUT_ADD -> launcher.shortcutManager
                        .pinShortcut(getShortcutInfo() as ShortcutInfo2)

                    DetailAction.UNINSTALL, DetailAction.SHORTCUT_REMOVE, DetailAction.FOLDER_REMOVE ->
                        getShortcutInfo().delete(launcher)

                    // Opens the app store page for the item's package. This row is offered only
                    // when `isInstalled()` is false.
                    DetailAction.INSTALL -> {
                        val intent = LauncherUtil.getMarketIntent(
                            context,
                            getShortcutInfo().getComponentKey().packageName
                        )
                        // `FLAG_ACTIVITY_NEW_TASK` lets `startActivity` work from a context that
                        // may not be an Activity.
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The source bounds and the launch animation come from the tapped row.
                        // When no options can be made from the view, the default launch options
                        // are used.
                        intent.sourceBounds = clickedView?.let { ViewUtils.getScreenRect(it) }
                        val opts =
                            ViewAnimations.makeLaunchOptions(clickedView)
                                ?: ViewAnimations.makeDefaultLaunchOptions(context)
                        // A missing store app gets its own message; any other failure is shown and
                        // logged instead of crashing the dialog.
                        try {
                            context.startActivity(intent, opts)
                        } catch (e: ActivityNotFoundException) {
                            ErrorHandler.showActivityNotFound(context)
                        } catch (e: Exception) {
                            ErrorHandler.showErrorAndLog(context, e)
                        }
                    }

                    // Builds one package-and-user-serial entry for an uninstalled item and passes
                    // a one-element list to `RemoveHideTask`.
                    DetailAction.REMOVE_UNINSTALLED -> {
                        val componentKey = getShortcutInfo().getComponentKey()
                        val packageUser = PackageUserEntry(
                            componentKey.packageName,
                            launcher.userCache.getSerialNumber(componentKey.user)
                        )
                        RemoveHideTask(launcher, Collections.singletonList(packageUser))
                    }

                    // A Sesame item is no ActionItemSource (getShortcutInfo throws for it): the popup's own item is added.
                    DetailAction.SESAME_SHORTCUT_ADD -> launcher.shortcutManager
                        .handleShortcutAction(viewModel.getItemInfo())

                    // Inserts the item into the favorites section, then opens the favorites editor
                    // on top of it.
                    DetailAction.FAVORITES_ADD, DetailAction.FAVORITES_ADD_FROM_BLACKLIST -> {
                        launcher.dataRepository.favoritesSection.insert(getShortcutInfo())
                        launcher.favoritesEditor.open()
                    }

                    DetailAction.FAVORITES_EDIT -> launcher.favoritesEditor.open()
                    DetailAction.FAVORITES_REMOVE -> launcher.dataRepository.favoritesSection
                        .update(getShortcutInfo())

                    // Blacklist rows go to `dataRepository.loader`: the two add actions call
                    // `insert`, and the two remove actions below call `update`.
                    DetailAction.BL_ADD, DetailAction.EXPANDED_BL_ADD -> launcher.dataRepository.loader
                        .insert(getShortcutInfo())

                    DetailAction.BL_REMOVE_FOLDER, DetailAction.BL_REMOVE -> launcher.dataRepository.loader
                        .update(getShortcutInfo())

                    // `SUGGESTIONS_ADD` is offered only when the item is already in
                    // `bottomSection`, and calls `update`. `SUGGESTIONS_REMOVE` is offered only
                    // when it is not, and calls `insert`.
                    DetailAction.SUGGESTIONS_ADD -> launcher.dataRepository.bottomSection
                        .update(getShortcutInfo())

                    DetailAction.SUGGESTIONS_REMOVE -> launcher.dataRepository.bottomSection
                        .insert(getShortcutInfo())

                    // Returns before dismiss so the dialog stays open and shows the rows that
                    // `expandItems` just added.
                    DetailAction.MORE -> {
                        expandItems()
                        return@setOnClickListener
                    }

                    DetailAction.OPEN_SETTINGS -> launcher.platform.resultHolder
                        .sendCommand(HomeCommand.LAUNCH_SETTINGS)

                    // The click is handed to the promotion's own action, with the tapped view.
                    DetailAction.OPEN_PRO_SCREEN -> launcher.storage.getPromotion(true).getAction()
                        .onClick(clickedView)

                    // No action here, but control still reaches `dismiss`.
                    DetailAction.DEFAULT_CLOCK -> Unit
                    // The cast holds because this action comes only from `buildWidgetItems`. The
                    // early return skips `dismiss`.
                    DetailAction.WIDGET_FILL_SCREEN -> {
                        WidgetActions.fillScreen(
                            launcher,
                            getShortcutInfo() as WidgetTile
                        )
                        return@setOnClickListener
                    }

                    DetailAction.WIDGET_REPLACE_CLOCK -> {
                        WidgetActions.replaceClock(launcher)
                        return@setOnClickListener
                    }

                    DetailAction.WIDGET_REPLACE -> WidgetPicker.start(launcher)
                    // Opens the resize dialog and returns without dismissing this one.
                    DetailAction.AT_A_GLANCE_MOVE, DetailAction.WIDGET_RESIZE -> {
                        launcher.getDialogManager().show(WidgetResizeDialog())
                        return@setOnClickListener
                    }

                    DetailAction.WIDGET_REMOVE -> getShortcutInfo().delete(launcher)
                    // First shows an explanation dialog. Only its positive button opens the
                    // editor, using that dialog's host and the `itemInfo` captured at
                    // construction. Returning early keeps this dialog open underneath.
                    DetailAction.EDIT_ICON_OR_NAME -> {
                        launcher.dialogManager.showDialog { val builder = this
                            builder.setTitleRes(R.string.app_options_edit_icon_or_name)
                            builder.setMessageRes(R.string.app_options_edit_icon_or_name_explanation)
                            builder.setPositiveButtonRes(R.string.button_okay) { dialog, _ ->
                                DetailsDialogModel.openEditor(
                                    dialog.host.dialogManager,
                                    dialog.host,
                                    itemInfo
                                )
                            }
                        }
                        return@setOnClickListener
                    }

                    else -> throw SwitchCaseException(item.action)
                }
            }
            // Reached by every branch without an early return, including the switch path.
            actions.dismiss()
        }
    }

    /**
     * Appends rows in any order, since `differ` sorts them by action. For example, an installed
     * non-system app opened from home that is in no list and not in recents gets `UNINSTALL`,
     * `EDIT_ICON_OR_NAME`, `EXPANDED_BL_ADD` and `FAVORITES_ADD`, plus a media switch.
     */
    private fun addShortcutActions(info: ActionItemSource, items: MutableList<DetailItem>) {
        // An uninstalled item gets only the install row and the remove-entry row.
        if (!info.isInstalled()) {
            items.add(createItem(DetailAction.INSTALL))
            items.add(createItem(DetailAction.REMOVE_UNINSTALLED))
            return
        }
        val source = viewModel.getSource()
        val lists = launcher.dataRepository
        val isHome = source === ItemSource.HOME
        val isFavorite = lists.favoritesSection.containsItem(info)
        val isBlacklisted = lists.loader.containsItem(info)
        val isSuggestion = lists.bottomSection.containsItem(info)
        val isApp = info is AppItem
        val isSystem = isApp && (info as AppItem).isSystemApp()
        val isFolder = info is ShortcutInfo2 && info.isFolder()
        // When the dialog was opened from the add-to-favorites or blacklist-add flow, only the
        // uninstall or tip rows are added before the early return.
        val noAddNeeded = source === ItemSource.ADD_TO_FAVORITES || source === ItemSource.BLACKLIST_ADD
        if (isApp) {
            // System apps get a disabled explanatory row in place of `UNINSTALL`.
            if (isSystem) items.add(
                ActionItem(
                    DetailAction.NO_UNINSTALL,
                    summaryId = R.string.uninstall_system_app_text,
                    viewType = RowViewType.DVT_SECONDARY_TEXT,
                    enabled = false
                )
            ) else items.add(createItem(DetailAction.UNINSTALL))
            // When bit `0x4000` of the app flags is set, a disabled tip row is added.
            if (((info as AppItem).getFlags() and 0x4000L) == 0x4000L) {
                items.add(
                    ActionItem(
                        DetailAction.CALENDAR_LAUNCH_TIP,
                        summaryId = R.string.pref_calendar_agenda_launch_tip_long,
                        viewType = RowViewType.DVT_SECONDARY_TEXT,
                        enabled = false
                    )
                )
            }
        }
        if (noAddNeeded) return
        items.add(createItem(DetailAction.EDIT_ICON_OR_NAME))
        // Folders use `BL_REMOVE_FOLDER`. Non-folder items opened from home use `EXPANDED_BL_ADD`
        // rather than `BL_ADD`; both add actions share one click branch.
        if (isBlacklisted) {
            items.add(createItem(if (isFolder) DetailAction.BL_REMOVE_FOLDER else DetailAction.BL_REMOVE))
        } else {
            if (isHome && !isFolder) {
                items.add(createItem(DetailAction.EXPANDED_BL_ADD))
            } else {
                items.add(createItem(DetailAction.BL_ADD))
            }
        }
        if (isSuggestion) {
            items.add(createItem(DetailAction.SUGGESTIONS_ADD))
        } else {
            if (isHome && !isFavorite && launcher.dataRepository.recentSection.containsItem(info)) {
                items.add(createItem(DetailAction.SUGGESTIONS_REMOVE))
            }
        }
        // Favorites take exactly one of three rows: edit when already a favorite,
        // add-from-blacklist when blacklisted, and plain add otherwise.
        if (isFavorite) {
            items.add(createItem(DetailAction.FAVORITES_EDIT))
        } else if (isBlacklisted) {
            items.add(createItem(DetailAction.FAVORITES_ADD_FROM_BLACKLIST))
        } else {
            items.add(createItem(DetailAction.FAVORITES_ADD))
        }
        // True only when the item is in `pinnedSection` and the user has pro status.
        val hasMediaSession =
            lists.pinnedSection.containsItem(info) && launcher.storage.proStatus.isPro
        // Non-app items use 0, so the `0x10` bit test below always finds it clear for them.
        val tags = if (isApp) (info as AppItem).getFlags() else 0L
        // With no pinned-pro session and bit `0x10` clear, the row is an unchecked
        // `MEDIA_EXPANDED`. Otherwise it is `MEDIA_COLLAPSED`, checked only when `hasMediaSession`
        // is true. For example, an app with bit `0x10` set that is not pinned gets
        // `MEDIA_COLLAPSED`, unchecked.
        if (!hasMediaSession && (tags and 0x10L) != 0x10L) {
            items.add(createMediaItem(DetailAction.MEDIA_EXPANDED, false))
        } else {
            items.add(createMediaItem(DetailAction.MEDIA_COLLAPSED, hasMediaSession))
        }
    }

    /**
     * Always adds a settings row. The promotion row is added only while the promotion is shown,
     * and it takes its title and summary from the promotion object rather than from resources.
     */
    private fun buildSettingsItems(): ArrayList<DetailItem> {
        val items = ArrayList<DetailItem>()
        items.add(createItem(DetailAction.OPEN_SETTINGS))
        if (launcher.storage.promoState.isShown()) {
            val promotion = launcher.storage.getPromotion(true)
            items.add(
                    ActionItem(DetailAction.OPEN_PRO_SCREEN, R.drawable.ic_niagara_outlined_with_spark,
                        title = promotion.getTitle(), summary = promotion.getSummary()))
        }
        return items
    }

    /**
     * Reads the model again on each call and throws `SwitchCaseException` for any item that is not
     * an `ActionItemSource`, so every click branch that calls this depends on the item's type.
     */
    private fun getShortcutInfo(): ActionItemSource {
        val info = viewModel.getItemInfo()
        if (info !is ActionItemSource) {
            throw SwitchCaseException(info.toString())
        }
        return info
    }

    private fun buildShortcutItems(): ArrayList<DetailItem> {
        val items = ArrayList<DetailItem>()
        addShortcutActions(getShortcutInfo(), items)
        return items
    }

   /**
    * A pinned shortcut gets the full shortcut rows plus a remove row (folder or shortcut); an
    * unpinned one gets only `SHORTCUT_ADD`.
    */
   private fun buildSpecificShortcutItems(shortcut: ShortcutInfo2): ArrayList<DetailItem> {
       val items = ArrayList<DetailItem>()
       if (shortcut.isPinned) {
           addShortcutActions(getShortcutInfo(), items)
           if (shortcut.isFolder()) items.add(createItem(DetailAction.FOLDER_REMOVE))
           else items.add(createItem(DetailAction.SHORTCUT_REMOVE))
       } else {
           items.add(createItem(DetailAction.SHORTCUT_ADD))
       }
       return items
   }

    /**
     * Widgets always get the same five rows.
     */
    private fun buildWidgetItems(): ArrayList<DetailItem> {
        val items = ArrayList<DetailItem>()
        items.add(createItem(DetailAction.WIDGET_RESIZE))
        items.add(createItem(DetailAction.WIDGET_FILL_SCREEN))
        items.add(createItem(DetailAction.WIDGET_REPLACE_CLOCK))
        items.add(createItem(DetailAction.WIDGET_REPLACE))
        items.add(createItem(DetailAction.WIDGET_REMOVE))
        return items
    }

    private fun buildSesameItems(): List<DetailItem> {
        return listOf(createItem(DetailAction.SESAME_SHORTCUT_ADD))
    }

    /**
     * Each call makes a new `stableId`, and the row sorts to wherever `EXPANDED_DIVIDER` falls in
     * the action order.
     */
    private fun createDividerItem(): DetailItem {
        return DetailItem(DetailAction.EXPANDED_DIVIDER, StableIds.next(), RowViewType.DVT_DIVIDER)
    }

    /**
     * `SortedList` places each added row by `compareTo`, so the divider and the hidden rows land
     * in action order, not in the order added. Once `moreItem` is removed, the "more" row can no
     * longer be tapped, so expansion happens at most once.
     */
    private fun expandItems() {
        differ.add(createDividerItem())
        differ.addAll(visibleItems)
        differ.remove(moreItem)
    }

    /**
     * Only the two media actions are handled. Without pro, it sends the upgrade command and
     * returns false, so the switch is not flipped. Otherwise `checked` true inserts the item into
     * `pinnedSection`, false calls `update`, and it returns true.
     */
    private fun toggleItem(item: DetailItem, checked: Boolean): Boolean {
        when (item.action) {
            DetailAction.MEDIA_COLLAPSED, DetailAction.MEDIA_EXPANDED -> {
                if (!launcher.storage.proStatus.isPro) {
                    launcher.platform.resultHolder.sendCommand(HomeCommand.LAUNCH_PRO_UPGRADE)
                    return false
                }
                if (checked) {
                    launcher.dataRepository.pinnedSection.insert(getShortcutInfo())
                } else {
                    launcher.dataRepository.pinnedSection.update(getShortcutInfo())
                }
                return true
            }

            else -> throw SwitchCaseException(item.action)
        }
    }

    init {
        // Set before any rows exist so `RecyclerView` tracks rows by `getItemId` from the start.
        setHasStableIds(true)
        // The settings flag overrides the item type; any item type not listed throws.
        val items: List<DetailItem> = if (isSettings) buildSettingsItems() else when (val info = itemInfo) {
            is AppItem -> buildShortcutItems()
           is ShortcutInfo2 -> buildSpecificShortcutItems(info)
           is WidgetTile -> buildWidgetItems()
           is SesameShortcutItem, is SesameActionConfigInfo -> buildSesameItems()
            else -> throw SwitchCaseException("wrong itemInfo type")
        }
        // Rows after `MORE` in action order are held back. For example, if only `FAVORITES_ADD`
        // sorted after `MORE`, the first view would show the earlier rows plus the "more" row, and
        // `FAVORITES_ADD` would appear after the tap.
        visibleItems = items.filter { it.action.ordinal > DetailAction.MORE.ordinal }
        // When nothing is held back, all rows are shown and no "more" row is added.
        if (visibleItems.isEmpty()) {
            differ.addAll(items)
        } else {
            // show the leading actions plus the "more" row; the rest is added on expand
            val more = ArrayList<DetailItem>()
            // Builders never produce `MORE` themselves, since `createItem` throws for it, so the
            // two strict comparisons lose no row.
            items.forEach {
                if (it.action.ordinal < DetailAction.MORE.ordinal) more.add(it)
            }
            more.add(moreItem)
            differ.addAll(more)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): TileViewHolder {
        // `viewType` is the `RowViewType` ordinal from `getItemViewType`. Divider and "more" rows
        // get a plain `TileViewHolder`, which is why their items must not cast the holder in
        // `bind`.
        return when (RowViewType.values()[viewType]) {
            RowViewType.DVT_DEFAULT -> ActionViewHolder(
                LayoutInflater.from(group.context)
                    .inflate(R.layout.details_tile_default, group, false), this
            )

            RowViewType.DVT_DIVIDER -> TileViewHolder(
                LayoutInflater.from(group.context)
                    .inflate(R.layout.details_tile_divider, group, false), this
            )

            RowViewType.DVT_SECONDARY_TEXT -> ActionViewHolder(
                LayoutInflater.from(group.context)
                    .inflate(R.layout.details_tile_secondary, group, false), this
            )

            RowViewType.DVT_MORE -> TileViewHolder(
                LayoutInflater.from(group.context)
                    .inflate(R.layout.details_tile_expand, group, false), this
            )

            // The `SwitchViewHolder` type is what makes the click listener route a tap to
            // `toggleItem`.
            RowViewType.DVT_SWITCH -> SwitchViewHolder(
                LayoutInflater.from(group.context)
                    .inflate(R.layout.details_tile_switch, group, false), this
            )
        }
    }

    /**
     * Both media actions build a switch row with the same icon and texts; only the action and the
     * checked state differ.
     */
    private fun createMediaItem(action: DetailAction, checked: Boolean): SwitchItem {
        return when (action) {
            DetailAction.MEDIA_COLLAPSED, DetailAction.MEDIA_EXPANDED -> SwitchItem(
                action, StableIds.next(),
                RowViewType.DVT_SWITCH,
                ContextCompat.getDrawable(context, R.drawable.ic_music_note_24dp),
                context.getText(R.string.app_options_music),
                context.getText(R.string.app_options_music_summary),
                checked
            )
            else -> throw SwitchCaseException(action)
        }
    }

    /**
     * Maps each action to its icon, title and optional summary, each with a fresh `stableId`.
     * Actions without a mapping throw; those rows (`MORE`, the divider, tips, promotion) are built
     * directly elsewhere.
     */
    private fun createItem(action: DetailAction): DetailItem {
        val item = when (action) {
            DetailAction.UNINSTALL -> ActionItem(action, R.drawable.ic_delete_24dp, titleId = R.string.uninstall_drop_target_label)
            DetailAction.INSTALL -> ActionItem(action, R.drawable.ic_get_app_24dp, titleId = R.string.install_drop_target_label)
            DetailAction.EDIT_ICON_OR_NAME -> ActionItem(action, R.drawable.ic_brush_24dp, titleId = R.string.app_options_edit_icon_or_name)
            DetailAction.REMOVE_UNINSTALLED -> ActionItem(action, R.drawable.ic_clear_24dp, titleId = R.string.remove_drop_target_label)
            DetailAction.SESAME_SHORTCUT_ADD, DetailAction.SHORTCUT_ADD -> ActionItem(action, R.drawable.ic_alphabet_24dp, titleId = R.string.app_options_shortcut_add)
            DetailAction.SHORTCUT_REMOVE -> ActionItem(action, R.drawable.ic_delete_24dp, titleId = R.string.app_options_shortcut_remove)
            DetailAction.FOLDER_REMOVE -> ActionItem(action, R.drawable.ic_delete_24dp, titleId = R.string.folder_delete)
            DetailAction.BL_REMOVE_FOLDER -> ActionItem(action, R.drawable.ic_alphabet_24dp, titleId = R.string.app_options_shortcut_add)
            DetailAction.BL_ADD, DetailAction.EXPANDED_BL_ADD -> ActionItem(action, R.drawable.ic_eye_crossed_24dp, titleId = R.string.app_options_app_list_blacklist_add)
            DetailAction.BL_REMOVE -> ActionItem(
                action,
                R.drawable.ic_visibility_24dp,
                titleId = R.string.app_options_blacklist_remove,
                summaryId = R.string.app_options_shortcut_add
            )

            DetailAction.SUGGESTIONS_REMOVE -> ActionItem(
                action,
                R.drawable.ic_block_white_24dp,
                titleId = R.string.app_options_suggestion_remove,
                summaryId = R.string.app_options_suggestion_remove_summary
            )

            DetailAction.SUGGESTIONS_ADD -> ActionItem(
                action,
                R.drawable.ic_done_24dp,
                titleId = R.string.app_options_suggestions_add,
                summaryId = R.string.app_options_suggestions_add_summary
            )

            DetailAction.WIDGET_REMOVE -> ActionItem(action, R.drawable.ic_clear_24dp, titleId = R.string.app_options_widget_remove)
            DetailAction.WIDGET_REPLACE -> ActionItem(action, R.drawable.ic_widgets_24dp, titleId = R.string.pref_custom_widget_replace)
            DetailAction.WIDGET_RESIZE -> ActionItem(action, R.drawable.ic_crop_24dp, titleId = R.string.app_options_widget_resize)
            DetailAction.WIDGET_FILL_SCREEN -> ActionItem(
                action,
                R.drawable.ic_double_arrow_horizontal_24dp,
                titleId = R.string.app_options_widget_fill_screen
            )

            DetailAction.WIDGET_REPLACE_CLOCK -> ActionItem(action, R.drawable.ic_autorenew_24dp, titleId = R.string.widget_replace_clock)
            DetailAction.AT_A_GLANCE_MOVE -> ActionItem(action, R.drawable.ic_unfold_more_24dp, titleId = R.string.pref_move_home_widget)
            DetailAction.OPEN_SETTINGS -> ActionItem(action, R.drawable.settings_gear, titleId = R.string.app_list_button_settings)
            DetailAction.DEFAULT_CLOCK -> ActionItem(action, R.drawable.ic_clock_24dp, titleId = R.string.app_options_default_clock)
            DetailAction.FAVORITES_ADD -> ActionItem(action, R.drawable.ic_round_star_border_24dp, titleId = R.string.app_options_favorite)
            DetailAction.FAVORITES_ADD_FROM_BLACKLIST -> ActionItem(
                action, R.drawable.ic_round_star_border_24dp, titleId = R.string.app_options_favorite,
                summaryId = R.string.app_options_favorite_from_blacklist_summary
            )

            DetailAction.FAVORITES_EDIT -> ActionItem(action, R.drawable.ic_round_star_border_24dp, titleId = R.string.app_options_edit_favorites)
            DetailAction.FAVORITES_REMOVE -> ActionItem(action, R.drawable.ic_clear_24dp, titleId = R.string.app_options_remove_from_favorites)
            DetailAction.MEDIA_COLLAPSED, DetailAction.MEDIA_EXPANDED -> ActionItem(
                action,
                R.drawable.ic_music_note_24dp,
                titleId = R.string.app_options_music
            )

            else -> throw SwitchCaseException(action)
        }
        return item
    }

    override fun onViewRecycled(holder: TileViewHolder) {
        super.onViewRecycled(holder)
        // cancel any running item animation
        holder.itemView.clearAnimation()
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        // The item decides how to fill the holder, including any cast to a richer holder type.
        differ.get(position).bind(holder)
    }

    /**
     * The click listener is attached once, when the holder is created, not on each bind; it finds
     * its row by position when clicked.
     */
    open class TileViewHolder(view: View, adapter: DetailsAdapter) : RecyclerView.ViewHolder(view) {
        init {
            adapter.attachClickListener(this, view)
        }
    }

    open class ActionViewHolder(
        view: View,
        adapter: DetailsAdapter
    ) : TileViewHolder(view, adapter) {
        /**
         * `findViewById` returns null when a layout lacks the id, and `bind` skips those views
         * through safe calls.
         */
        val iconView: ImageView? = view.findViewById(R.id.icon_image_view)
        val titleView: TextView? = view.findViewById(R.id.header_text_view)
        val summaryView: TextView? = view.findViewById(R.id.content_text_view)
    }

    class SwitchViewHolder(view: View, adapter: DetailsAdapter) : ActionViewHolder(view, adapter) {
        /**
         * Declared non-null, so creating this holder fails if the switch layout has no
         * `compound_button`.
         */
        val toggle: SwitchCompat = view.findViewById(R.id.compound_button)
    }

    override fun getItemId(position: Int): Long {
        // Ids come from `StableIds.next()`, so `RecyclerView` can match rows across the inserts
        // and removes made by `expandItems`.
        return differ.get(position).stableId
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the ordinal that `onCreateViewHolder` turns back into a `RowViewType`.
        return differ.get(position).viewType.ordinal
    }

    override fun getItemCount(): Int {
        return differ.size()
    }
}
