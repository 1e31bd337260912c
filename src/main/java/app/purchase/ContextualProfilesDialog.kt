/*
 * Shows a dialog that lists saved profiles in a RecyclerView, plus an extra tile for adding a new
 * one. Building a Config hands it to the dialog manager's replaceDialog, and its createPresenter
 * builds this holder. The view holders send taps back to the dialog. Tapping a profile dismisses
 * the dialog, gathers component names off the main thread and posts a launch request. Deleting
 * removes the stored settings and reloads. Adding creates a profile and its section, then shows
 * AddProfileAction.
 */
package app.purchase

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ContextualProfilesDialog.Config
import app.purchase.ItemAdapter.ItemModel as Item
import app.purchase.ItemAdapter.ItemViewHolder as ViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.LayoutInflatingHolder
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContextualProfilesDialog(host: DialogHost, model: Config) : LayoutInflatingHolder<Config>(host, model) {

    override val layoutResId: Int = R.layout.profile_dialog

    open class ProfileItem(
        val name: String,
        val profile: Line
    ) : Item<ProfileItem> {

        override val type = R.layout.profile_tile_default

        override fun isContentSame(other: ProfileItem): Boolean {
            // Content counts the name as well as the profile, so a renamed profile is still the
            // same item by isItemSame but redraws as changed content.
            return name == other.name && profile == other.profile
        }

        override fun isItemSame(other: ProfileItem): Boolean {
            // Identity needs both id and uuid to match; matching on just one of them is not
            // enough.
            return profile.id == other.profile.id && profile.uuid == other.profile.uuid
        }

        override fun compareTo(other: ProfileItem): Int {
            // Negating Line's own comparison reverses its order for these items.
            return -profile.compareTo(other.profile)
        }
    }

    // Placeholder entry that is shown as the "add profile" tile.
    object AddItem : ProfileItem("add", Line(-1, "", 0, -1, -1)) {

        /**
         * This layout id doubles as the view type, and createViewHolder turns it into an
         * AddViewHolder.
         */
        override val type = R.layout.profile_tile_add
    }

    class ProfilesAdapter(private val dialog: ContextualProfilesDialog,
                          items: List<ProfileItem>) : ItemAdapter<ProfileItem, ViewHolder<ProfileItem>>(ProfileItem::class.java, items) {

        override fun createViewHolder(view: View, viewType: Int): ViewHolder<ProfileItem> {
            // viewType is the item's layout id; any layout besides these two throws instead of
            // building a holder.
            return when (viewType) {
                R.layout.profile_tile_add -> AddViewHolder(dialog, view)
                R.layout.profile_tile_default -> ProfileViewHolder(dialog, view)
                else -> throw SwitchCaseException("Invalid layout for profiles dialog")
            }
        }
    }

    private val adapter = ProfilesAdapter(this, model.profiles)

    private val root: ViewGroup = inflateIntoContainer()
    /**
     * Falls back to the root itself when it has no child with this id.
     */
    private val dialogView: ViewGroup = root.findViewById(R.id.dialog) ?: root
    private val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)

    /**
     * The height cap is two cells, so a 120 px cell gives a 240 px maximum. The cast throws if
     * dialogView, or the root it fell back to, is not a MaxLayout.
     */
    init {
        (dialogView as MaxLayout).maxHeight = navigator.itemListener.computeCellSize() * 2

        recyclerView.adapter = adapter
    }

    override fun bindView() {
        // Nothing to do here.
    }

    override fun onDestroy() {
        super.onDestroy()

        // The root is removed from the container only in the end action, so it stays in place
        // while it fades out over 250 ms.
        root.animate()
                .alpha(0f)
                .setDuration(250L)
                .setInterpolator(ViewAnimations.exitInterpolator)
                .withEndAction {
                    container.removeView(root)
                }
    }

    class Config(private val launcher: LauncherContext,
                 val isEnabled: Boolean,
                 val profiles: List<ProfileItem>) : DialogModel() {

        init {
            launcher.dialogManager.replaceDialog(this)
        }

        /**
         * The dialog runs its own exit fade in onDestroy.
         */
        override fun isAnimated() = false

        override fun createPresenter(host: DialogHost): ContextualProfilesDialog {
            return ContextualProfilesDialog(host, this)
        }

        override fun onCreated() {
            launcher.localePlugin.reload()
        }
    }

    class ProfileViewHolder(
            private val dialog: ContextualProfilesDialog,
            view: View
    ) : ViewHolder<ProfileItem>(view) {

        private val headerText = itemView.findViewById<TextView>(R.id.header_text_view)
        private val contentText = itemView.findViewById<TextView>(R.id.content_text_view)
        private val deleteImageView = itemView.findViewById<ImageView>(R.id.delete_image_view)

        override fun bindItem(item: ProfileItem) {
            itemView.setOnClickListener {
                dialog.onClick(item)
            }

            headerText.text = item.name

            // creationTime is read as epoch milliseconds and shown as a numeric date with year and
            // time of day.
            val createdAtString = DateUtils.formatDateTime(
                    itemView.context,
                    item.profile.creationTime,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE
            )

            contentText.text = itemView.resources.getString(R.string.profile_dialog_created_at, createdAtString)

            deleteImageView.setOnClickListener {
                dialog.onClickDelete(item)
            }
        }
    }

    fun onClick(item: ProfileItem) {
        // The dialog is dismissed before the coroutine starts, so the request is posted after the
        // dialog is gone.
        dismiss()

        host.launch {
            val components = withContext(Dispatchers.IO) {
                // Loading the profile's section and collecting its component names both run on the
                // IO dispatcher; the Bundle and post run back in the host's context.
                val density = host.launcherContext.dataRepository.createSection(item.profile.id)
                LauncherUtils.collectComponentNames(density.getItems())
            }

            val data = Bundle().apply {
                putString("uuid", item.profile.uuid)
                putBoolean("enable", model.isEnabled)
                putStringArrayList("components", components)
            }

            host.launcherContext.toolbarPresenter.exitRequests().postValue(LaunchRequest(item.name, data))
        }
    }

    fun onClickDelete(item: ProfileItem) {
        // Deletion touches the store; the profiles' repository then lists them again, without the item.
        host.launch(Dispatchers.IO) {
            // Removal and reload share one IO coroutine, so the reload always runs after the
            // delete has returned.
            host.launcherContext.database.settingsDao().removeByName(item.profile.uuid)
            host.launcherContext.localePlugin.reload()
        }
    }

    fun onClickAdd() {
        dismiss()

        host.launch {
            val (profile, density) = withContext(Dispatchers.IO) {
                // The profile is created first because its new id is needed to create the section
                // paired with it.
                val profile = host.launcherContext.database.settingsDao().createProfile()
                profile to host.launcherContext.dataRepository.createSection(profile.id)
            }

            host.launcherContext.screenManager.show(AddProfileAction(host, profile, density))
        }
    }

    class AddViewHolder(
            private val dialog: ContextualProfilesDialog,
            view: View
    ) : ViewHolder<ProfileItem>(view) {
        /**
         * The item is ignored; every add tile does the same thing.
         */
        override fun bindItem(item: ProfileItem) {
            itemView.setOnClickListener {
                dialog.onClickAdd()
            }
        }
    }
}
