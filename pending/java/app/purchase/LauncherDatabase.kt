package app.purchase

abstract class LauncherDatabase{
    abstract val columns: Array<StoredAppEntry>
    abstract val schemas: Array<ProductInfo>
    abstract fun createEntry(packageName: String, componentName: String, userId: Long): IconPack

    abstract val allEntries: Array<IconPack>
    abstract fun findId(packageName: String, userId: Long): Int?
    abstract fun findLatestId(): Int?
    abstract fun addEntries(vararg entries: IconPack)
    abstract fun updateUsage(id: Int, value: Int)
    abstract fun deleteEntry(entry: IconPack)
    abstract fun findEntries(packageName: String, userId: Long): List<IconPack>
    abstract fun findEntriesSince(time: Long): List<IconPack>
    abstract fun findIdByPath(packageName: String, componentName: String, userId: Long): Int?
    abstract fun removeIndices(ids: IntArray)
    abstract fun upsertAll(entries: List<IconPack>)
    abstract fun findIds(time: Long, limit: Int): List<Int>
    abstract fun deleteByIds(ids: List<Int>)
    abstract fun findIndices(packageName: String, userId: Long): IntArray

    abstract fun findEntry(id: Int): IconPack
    abstract fun countMatching(packageNames: List<String>): Int
    abstract fun countByName(packageName: String): Int

    abstract fun loadBlob(packageName: String, componentName: String, userId: Long): ByteArray

    abstract fun clearAll()
    abstract fun saveEntry(entry: IconPack)

    abstract fun loadData(id: Int): ByteArray

    abstract fun insertAll(entries: List<IconPack>)

    fun isPresent(s: String): Boolean {
        // Both zero matches and duplicate matches give false.
        return countByName(s) == 1
    }

    fun existsAll(list: List<String>): Boolean {
        return this.countMatching(list) == 1
    }

    open fun applyAll(entries: Array<AppUsageRanker.AppUsageEntry?>) {
        for (entry in entries)
        // Null slots in the array are skipped.
        if (entry != null)
        {

            // Only entries without flags can be stored
            val savedata = entry.app.saveData()
            if (savedata.flags() != 0)
                // check(false) throws IllegalStateException, which ends the loop; entries before
                // it have already been updated.
                check(false)

            // Usage is keyed by the save data's id and set to the entry's lastUsed value.
            updateUsage(savedata.id(), entry.lastUsed)
        }

    }

}
