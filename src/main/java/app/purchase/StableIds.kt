package app.purchase

/** Row ids for the rows of a picker: one per item, or a fresh one for a row shown a second time. */
object StableIds {
    private const val ITEM = 2L shl 48

    fun idOf(item: Item): Long = item.itemId or ITEM

    fun next(): Long = Ids.nextId()
}
