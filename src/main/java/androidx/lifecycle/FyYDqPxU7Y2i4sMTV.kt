/*
 * Declares an abstract coroutine scope type that adds no members.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

public abstract class FyYDqPxU7Y2i4sMTV : CoroutineScope
