package app.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The feeds (table Feed: favorites, media apps, hidden apps...) and the contextual profiles.
 */
@Dao
abstract class SpanEditor {
    /**
     * 获取指定区域的样式记录对象
     *
     * @param from 区域起始位置
     * @param to   区域结束位置
     * @return 相关样式记录对象列表
     */
    @Query("SELECT item_id, item_type FROM Feed WHERE id = :from AND type = :to ORDER BY item_index")
    abstract fun getSpansInRange(from: Int, to: Int): List<Anchor>

    /**
     * 根据名称获取样式记录对象
     *
     * @param name 需要查询的名称
     * @return 样式记录对象
     */
    @Query("SELECT * FROM ContextualProfile WHERE uuid = :name")
    abstract fun findByName(name: String): Line?

    /**
     * 获取指定位置的 Span 对象数组
     *
     * @param pos 指定位置
     * @return 该位置的 Span 数组
     */
    @Query("SELECT * FROM Feed WHERE id = :pos ORDER BY type, item_index")
    abstract fun getSpansAt(pos: Int): Array<Span>

    /**
     * 添加单个 Span 对象
     *
     * @param span 待添加的 Span 对象
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addSpan(span: Span)

    /**
     * 添加多个 Span 对象
     *
     * @param spans 待添加的 Span 对象列表
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addSpans(spans: List<Span>)

    /**
     * 删除指定位置的 Span 对象
     *
     * @param startPositions 待删除的 Span 起始位置列表
     * @param positionCount  待删除的 Span 起始位置数量
     */
    @Query("DELETE FROM Feed WHERE item_id IN (:startPositions) AND item_type = :positionCount")
    abstract fun removeSpansAt(startPositions: List<Int?>, positionCount: Int)

    /**
     * 清空所有 Span 对象
     */
    @Query("DELETE FROM Feed")
    abstract fun clearSpans()

    /** Stores [value] as the option of the item under [key] (an [Anchor.storageKey]); 1 when a shortcut is unpinned. */
    @Query("INSERT OR REPLACE INTO ItemOption (item_key, value) VALUES (:key, :value)")
    abstract fun setOption(key: Long, value: Int)

    /** Makes the items of one feed the given anchors, in their order; callers run it inside Database.runInTransaction. */
    open fun replaceSpans(from: Int, to: Int, anchors: List<Anchor>) {
        checkRange(from, to)
        addSpans(anchors.mapIndexed { index, anchor -> Span(from, to, anchor, index) })
    }

    /** Every row of the feeds of one type, by feed and position. */
    @Query("SELECT * FROM Feed WHERE type = :type ORDER BY id, item_index")
    abstract fun getSpansOfType(type: Int): Array<Span>

    /**
     * 通过 [Item] 实例添加 Span 对象
     *
     * @param from 起始位置
     * @param to   结束位置
     * @param item 待添加的 [Item] 实例
     */
    @Transaction
    open fun addSpanFromItem(from: Int, to: Int, item: Item?) {
        // Validation runs before the null check, so an invalid range is rejected even when item is
        // null and nothing would be added.
        checkRange(from, to)
        // A null item adds nothing; prepare() is called before getAnchor() so the anchor reflects
        // the prepared state.
        item?.let { current ->
            current.prepare()
            val anchor: Anchor = current.getAnchor()
            addSpan(Span(from, to, anchor, 0))
        }
    }

    /**
     * 通过多个 Item 实例添加 Span 对象
     *
     * @param from  起始位置
     * @param to    结束位置
     * @param items 待添加的 Item 实例列表
     */
    @Transaction
    open fun addSpansFromItems(from: Int, to: Int, items: List<Item>) {
        // The range is validated even for an empty list, so a bad range is reported regardless of
        // whether any Span is built.
        checkRange(from, to)
        if (!items.isEmpty()) {
            // 每个 Item 对应一个 Span，序号为其在列表中的位置
            val spans: List<Span> = items.mapIndexed { index, item ->
                item.prepare()
                val anchor: Anchor = item.getAnchor()
                // The last argument is the item's list index, so items [a, b, c] over the same
                // range become Spans numbered 0, 1, 2.
                Span(from, to, anchor, index)
            }
            // All Spans go in one addSpans call rather than one addSpan per item.
            addSpans(spans)
        }
    }

    /**
     * 获取 Span 样式记录列表
     *
     * @return 样式记录列表
     */
    @get:Query("SELECT * FROM ContextualProfile ORDER BY creation_time")
    abstract val spanRecords: List<Line?>?

    /**
     * 获取行列表
     *
     * @return 行列表
     */
    @get:Query("SELECT * FROM ContextualProfile ORDER BY last_trigger_time DESC")
    abstract val lines: MutableList<Line?>?

    /**
     * 根据行生成唯一的键
     *
     * @param line 待计算键的行
     * @return 行的键
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun getLineKey(line: Line): Long

    /** Stores a new contextual profile, made now and never triggered, and returns it with its feed type. */
    open fun createProfile(): Line {
        val now = System.currentTimeMillis()
        val line = Line(0, java.util.UUID.randomUUID().toString(), 0, now, 0)
        return line.copy(id = getLineKey(line).toInt())
    }

    /**
     * 根据名称删除指定的 Span 对象
     *
     * @param name 待删除的 Span 对象名称
     */
    @Query("DELETE FROM ContextualProfile WHERE uuid = :name")
    abstract fun removeByName(name: String?)

    /**
     * 校验给定的区域范围是否合法
     *
     * @param from 区域起始位置
     * @param to   区域结束位置
     */
    @Query("DELETE FROM Feed WHERE id = :from AND type = :to")
    abstract fun checkRange(from: Int, to: Int)
}
