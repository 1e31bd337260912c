/*
 * Shows installed icon packs in a bottom-sheet list and applies the tapped one, either as the
 * launcher-wide pack or, when the model carries a selected item, as that item's custom icon. The
 * adapter reads the pack list, current pack name and selected item from the model once, when it is
 * built. It passes itself as the listener to each holder and attaches the click handling in
 * bindClick. Pack icons load in coroutines and are cached by position, so rebinding a row can
 * reuse an icon that has already loaded.
 */
package dralalio.launcher.icon

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerSheetDialog
import app.purchase.AppItem
import app.purchase.ListItem
import app.purchase.PreviewHolder
import app.purchase.PreviewHolder.Listener as ItemListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IconPackDialog(host: DialogHost, model: IconPackModel, theme: Int) :
    RecyclerSheetDialog<IconPackModel>(host, model, theme) {

    /**
     * The adapter holds this dialog so that applying a pack can dismiss the sheet.
     */
    private val adapter = IconPackAdapter(model, host, this)

    init {
        recyclerView.adapter = adapter
        bottomButton.apply {
            val text = this@IconPackDialog.dialogManager.getString(R.string.dialog_button_get_more_icon_packs)
            // The button is shown only when the string resolves to non-empty text. GONE removes it
            // from the layout, but the click listener is still set.
            if (!text.isNullOrEmpty()) {
                visibility = View.VISIBLE
                setText(text)
            } else {
                visibility = View.GONE
            }
            setOnClickListener {
                dismiss()
                navigator.customIcons.openStore(navigator)
            }
        }
    }

    /**
     * The sheet's content is the container inherited from RecyclerSheetDialog.
     */
    override fun getSheetContent(): View = sheetContainer

    class IconPackAdapter(
        model: IconPackModel,
        host: DialogHost,
        private val dialog: IconPackDialog
    ) : RecyclerView.Adapter<IconPackAdapter.IconPackViewHolder>(), ItemListener {

        private val launcherContext = host.launcherContext
        private val packageManager = launcherContext.context.packageManager
        /**
         * These three values are read once, so later changes to the model do not reach an adapter
         * that already exists.
         */
        private val packs = model.iconPacks()
        private val currentPack = model.currentPackName()
        private val selectedItem = model.selectedItem()
        /**
         * The cache is indexed by adapter position and has one slot per pack. A null slot means no
         * icon has been stored yet.
         */
        private val drawables = arrayOfNulls<Drawable>(packs.size)
        private val iconSize = launcherContext.context.resources.getDimensionPixelSize(R.dimen.app_icon_size)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconPackViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.icon_pack_tile_radio_button, parent, false)
            return IconPackViewHolder(launcherContext, this, view)
        }

        override fun bindClick(item: ListItem, view: View) {
            view.setOnClickListener {
                // The pack is looked up by the holder's position when the tap happens, not when
                // the row was bound.
                val pack = packs[item.bindingAdapterPosition]
                // A pack whose load has started, tapped by a non-pro user, opens another dialog
                // instead of being applied. The sheet stays open.
                if (pack.loadStarted() && !launcherContext.storage.proStatus.isPro) {
                    launcherContext.dialogManager.showDialog {
                        setTitle(pack.label)
                        setParams(launcherContext.storage)
                        setupCheckable(launcherContext.storage, false, null)
                        setTheme(0, null)
                    }
                } else {
                    if (selectedItem != null) {
                        val iconData = launcherContext.customIcons
                        // "~reset~" and "~none~" are sentinel entries rather than real package
                        // names.
                        when (pack.packageName) {
                            "~reset~" -> {
                                iconData.resetIcon(selectedItem)
                                launcherContext.analytics.logEvent("reset_custom_icon")
                            }
                            "~none~" -> iconData.setIconRes(selectedItem, NoPackOverride)
                            else -> {
                                // When the pack's XML resources load, the item gets a
                                // ResourceIconPack. Analytics records whether it is the current
                                // pack or a different one.
                                val r = IconXmlLoader.loadResources(launcherContext.context, pack.packageName)
                                if (r != null) {
                                    launcherContext.analytics.logEvent(if (pack.packageName == currentPack) "custom_icon_default_pack" else "custom_icon_different_pack")
                                    iconData.setCustomIcon(selectedItem, ResourceIconPack(launcherContext.context, r, pack.packageName))
                                } else {
                                    // If the resources fail to load and the pack is the current
                                    // one, only an AppItem that isDefault is reset; any other item
                                    // is left as it is. A non-current pack is stored as an
                                    // IconPackOverride by name.
                                    if (pack.packageName == currentPack && selectedItem is AppItem) {
                                        if (selectedItem.isDefault()) {
                                            iconData.resetIcon(selectedItem)
                                            launcherContext.analytics.logEvent("reset_custom_icon")
                                        }
                                    } else {
                                        iconData.setIconRes(selectedItem, IconPackOverride(pack.packageName))
                                    }
                                }
                            }
                        }
                    } else {
                        // With no selected item, the choice sets the global pack, and "~none~"
                        // becomes null.
                        launcherContext.iconManager.setIconPack(launcherContext, if (pack.packageName == "~none~") null else pack)
                    }
                    // Every path that applies a pack ends by dismissing the sheet.
                    dialog.dismiss()
                }
            }
        }

        override fun onBindViewHolder(holder: IconPackViewHolder, position: Int) {
            val pack = packs[position]
            holder.titleView.text = pack.label
            holder.iconView.visibility = View.VISIBLE
            // Load the icon only when no cached one could be shown
            if (!holder.showCachedIcon(drawables[position])) {
                // The load runs in the launcher's coroutine scope and is handed to the holder
                // through attachJob.
                holder.attachJob(launcherContext.launch {
                    holder.itemView.context.let { context ->
                        val drawable = when (pack.packageName) {
                            "~none~" -> createBackground(context, context.getDrawable(R.drawable.ic_block_white_24dp))
                            "~dots~" -> context.getDrawable(R.drawable.ic_dots_icon_pack)
                            "~reset~" -> createBackground(context, context.getDrawable(R.drawable.ic_replay_24dp))
                            else -> {
                                // Only real packages are read on the IO dispatcher. A package that
                                // is missing throws NameNotFoundException, which produces a null
                                // icon.
                                withContext(Dispatchers.IO) {
                                    try {
                                        val icon = packageManager.getApplicationIcon(pack.packageName)
                                        // Each side is inset by (1 − s)/2 of the bounds. For
                                        // example, s = 0.8 gives 0.1 on each side, which leaves
                                        // the icon at 80% and centred.
                                        InsetDrawable(icon, (1f - IconScaler.getInstance(iconSize).computeCoverageScale(icon)) / 2f)
                                    } catch (e: PackageManager.NameNotFoundException) {
                                        null
                                    }
                                }
                            }
                        }
                        // The result is cached at the position captured at bind time, even when it
                        // is null.
                        drawables[position] = drawable
                        holder.setIcon(drawable)
                    }
                })
            }
            val button = holder.radioButton
            // Radio buttons appear only when choosing the global pack, with the current pack
            // checked by a name match.
            if (selectedItem == null) {
                button.visibility = View.VISIBLE
                button.isChecked = pack.packageName == currentPack
            } else {
                button.visibility = View.GONE
            }
        }

        override fun getItemCount() = packs.size

        open class IconPackViewHolder(
            launcherContext: LauncherContext, listener: ItemListener, view: View
        ) : PreviewHolder(launcherContext, listener, view, false) {
            /**
             * The radio button comes from the tile layout's compound_button view.
             */
            val radioButton: RadioButton = view.findViewById(R.id.compound_button)
        }
    }
}
