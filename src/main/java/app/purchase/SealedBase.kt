/*
 * Empty sealed root class, so its direct subclasses form a closed set known at compile time.
 */
package app.purchase

sealed class SealedBase
