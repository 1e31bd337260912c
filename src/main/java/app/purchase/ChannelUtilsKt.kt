/*
 * Continuation helpers: close and cancel do nothing; cast returns the receiver.
 */
package app.purchase

import kotlin.coroutines.Continuation

// Intentionally empty
fun Continuation<*>.close() {}

fun <T> Continuation<T>.cast(): Continuation<T> = this

// Intentionally empty
fun Continuation<*>.cancel() {}
