package app.purchase

/**
 * Passes singleConsumer as false, so more than one consumer may take items.
 */
class ChangeItemSerializer : kotlinx.coroutines.internal.LockFreeTaskQueue<ChangeItem>(false)
