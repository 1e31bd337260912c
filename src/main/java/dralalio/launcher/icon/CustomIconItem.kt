/*
 * Shows one selectable custom icon in a list: binding sets the formatted title, then uses the
 * repository's cached drawable if the holder accepts it, otherwise loads the drawable on the IO
 * dispatcher, caches it and hands it to the holder if that holder is still reachable. Taps forward
 * the icon to the repository as the selection, and recycling tells the repository to release the
 * item.
 */
package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.StringUtils
import app.purchase.BaseItem
import app.purchase.ListItem
import app.purchase.PreviewHolder as CustomIconViewHolder
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomIconItem(context: LauncherContext, private val repository: CustomIconCallbacks, val item: IconResource) : BaseItem(context, TYPE, item.id.toLong()) {
  companion object {
    const val TYPE = 15
  }

  /**
   * Formatted once, on first bind, and reused on every later rebind of this item.
   */
  private val title by lazy { StringUtils.formatName(item.name, false) }

  override fun bind(holder: ListItem) {
    require(holder is CustomIconViewHolder)
    val icon = repository.getCachedDrawable(item.id)

    holder.titleView.text = title
    // A true result ends binding here; otherwise the icon is loaded asynchronously below.
    if (holder.showCachedIcon(icon)) return

    // The holder may be recycled while the icon is still loading
    val holderRef = WeakReference(holder)
    holder.attachJob(launcher.launch {
      // A null drawable from the loader ends the coroutine with nothing cached and the view left
      // untouched.
      val newIcon = withContext(Dispatchers.IO) { repository.iconLoader.loadDrawable(item.id) } ?: return@launch
      // Skips caching and display when the job was cancelled while the load ran.
      if (!isActive) return@launch
      repository.cacheDrawable(item.id, newIcon)
      holderRef.get()?.setIcon(newIcon)
    })
  }

  // A tap picks this icon for the item being edited.
  override fun onClick(holder: ListItem, v: View) = repository.selectIcon(item)

  override fun onViewRecycled(holder: ListItem, view: View) {
    super.onViewRecycled(holder, view)
    // Runs after the base cleanup, so the repository releases the item last.
    repository.releaseItem(item)
  }
}
