/*
 * Backs a RecyclerView with a SortedList that keeps items ordered by their compareTo and reports
 * each insert, remove, move and change to the adapter through the matching notify call. Items
 * define their own identity, content equality and view type. The view type is also inflated as the
 * layout resource for new holders, which subclasses build in createViewHolder. The click helpers
 * look up the holder's position when the click happens and fetch the item from the list.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

public abstract class ItemAdapter<Item : ItemAdapter.ItemModel<Item>, ViewHolder : ItemAdapter.ItemViewHolder<Item>>(
    itemClass: Class<Item>,
    list: List<Item> = emptyList()
): RecyclerView.Adapter<ViewHolder>(){

    /**
     * Built in the property initializer, so the callback exists before the init block's addAll,
     * which fires onInserted and so notifyItemRangeInserted.
     */
    public val items: ItemList<Item> =
        ItemList(itemClass, ItemCallback())

    init {
        if (!list.isEmpty()) {
            items.addAll(list)
        }
    }

    /**
     * SortedList calls compare to place items and areItemsTheSame to spot an existing entry.
     * areContentsTheSame decides whether onChanged fires. Each structural callback forwards to
     * RecyclerView's notify methods.
     */
    public inner class ItemCallback : SortedList.Callback<Item>(){

        override fun areItemsTheSame(item1: Item, item2: Item): Boolean {
            return item1.isItemSame(item2)
        }

        override fun compare(item1: Item, item2: Item): Int {
            return item1.compareTo(item2)
        }

        override fun areContentsTheSame(item1: Item, item2: Item): Boolean {
            return item1.isContentSame(item2)
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }
    }

    public class ItemList<T>(
        itemClass: Class<T>,
        callback: SortedList.Callback<T>
    ): SortedList<T>(itemClass, callback), Iterable<T> {

        override fun iterator(): Iterator<T> {
            return ItemIterator(this)
        }

    }

    /**
     * Walks by index and rereads size on every hasNext, so it sees the list as it is at each step
     * rather than a snapshot.
     */
    private class ItemIterator<T>(
        private val items: ItemList<T>
    ): Iterator<T>{

        private var position: Int = 0

        override fun hasNext(): Boolean {
            return position < items.size()
        }

        override fun next(): T {
            return items.get(position++)
        }
    }

    public interface ItemModel <Item>: Comparable<Item>{
        public fun isItemSame(item: Item): Boolean
        public fun isContentSame(item: Item): Boolean
        public val type: Int
        override fun compareTo(other: Item): Int
    }

    public abstract class ItemViewHolder<Item>(view: View): RecyclerView.ViewHolder(view){
        public abstract fun bindItem(item: Item)
    }

    @Suppress("UNCHECKED_CAST")
    public fun <Item> bindItemClick(holder: ViewHolder, view: View, onItemClick: (View, Item) -> Unit ) {
        return view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The position is read at click time, so the item matches the row's current place.
                // NO_POSITION means the row is not bound, and then the click does nothing.
                val pos = holder.bindingAdapterPosition
                if(pos != RecyclerView.NO_POSITION)
                    onItemClick.invoke(v, items[pos] as Item)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    public fun <Item> bindItemLongClick(holder: ViewHolder, view: View, onItemLongClick: (View, Item) -> Boolean){
        return view.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View): Boolean {
                val pos = holder.bindingAdapterPosition
                if(pos != RecyclerView.NO_POSITION)
                    // Returning false when the row is not bound leaves the long press unhandled.
                    return onItemLongClick.invoke(v, items[pos] as Item)
                else return false
            }
        })
    }

    protected abstract fun createViewHolder(view: View, viewType: Int): ViewHolder

    final override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    final override fun getItemViewType(position: Int): Int = items[position].type

    final override fun getItemCount(): Int = items.size()

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is used directly as the layout id. attachToRoot is false because RecyclerView
        // attaches the view itself.
        return createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent,false),viewType)
    }
}
