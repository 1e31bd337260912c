/*
 * Collects longs into a growable array, treating every slot of the starting buffer as already
 * filled.
 */
package app.purchase

internal class LongArrayBuilder(buffer: LongArray) : ArrayBuilder<LongArray>(){
  private var data: LongArray = buffer
  private var position: Int = data.size

  init {
    ensureCapacity(10)
  }

  override fun size(): Int {
    return position
  }

  override fun toArray(): LongArray {
    return data.copyOf(size())
  }

  override fun ensureCapacity(sizePayed: Int) {
    val buf = data
    if (buf.size < sizePayed) {
      // The array grows to at least double its size: a size-10 array asked for 12 becomes size 20.
      data = buf.copyOf(sizePayed.coerceAtLeast(buf.size * 2))
    }
  }

  fun append(value: Long) {
    ensureCapacity()
    val buf = data
    val pos = size()
    position = pos + 1
    buf[pos] = value
  }
}
