/*
 * Defines a lock-free queue of item changes on an internal coroutines class, suppressing the
 * visibility checks that would block it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.purchase

import app.purchase.ItemChangeTracker.ItemChange as ChangeItem

class ChangeItemSerializer : kotlinx.coroutines.internal.LockFreeTaskQueue<ChangeItem>(false)
