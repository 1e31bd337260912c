package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.LazyUtil
import dralalio.launcher.util.StringUtils
import common.BaseIconItem
import common.CustomIconViewHolder
import common.ItemList
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomIconItem(context: LauncherContext, private val repository: CustomIconCallbacks, val item: IconEntry) : BaseIconItem(context, type = TYPE) {
  companion object {
    private const val TYPE = 15
  }

  private val title by LazyUtil.lazy { StringUtils.format(item.name, false) }

  override fun bindViewHolder(holder: ItemList.ListItem) {
    require(holder is CustomIconViewHolder)
    // A cached icon, if any, is applied without starting a load job.
    val icon = repository.loadIcon(item.id)

    holder.titleView().text = title
    if (holder.applyCachedIcon(icon)) return

    // The holder may be recycled while the icon is still loading
    val holderRef = WeakReference(holder)
    holder.setLoadJob(scope().launch {
      // The load runs off the main thread; a null result leaves the holder as it is.
      val newIcon = withContext(Dispatchers.cy1z3aJUgG2D34NDdbPQ7P()) { repository.iconLoader().loadStarted(item.id) } ?: return@launch
      // A cancelled job neither caches nor sets the icon.
      if (!isActive) return@launch
      repository.cacheIcon(item.id, newIcon)
      holderRef.get()?.setIcon(newIcon)
    })
  }

  override fun onViewRecycled(holder: ItemList.ListItem, view: View) {
    super.onViewRecycled(holder, view)
    // Lets the repository drop per-item state once the view is recycled.
    repository.releaseItem(item)
  }
}
