/*
 * Exposes an owner's lifecycle coroutine scope as a top-level function.
 */
@file:JvmName("OW9vqLyPNRoRqaqHizPSLIlTA")

package androidx.lifecycle

public fun oyuyvXAEUEBw7rm(owner: LifecycleOwner): LifecycleCoroutineScope =
    owner.lifecycle.coroutineScope
