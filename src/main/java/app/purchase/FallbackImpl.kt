/*
 * An open subclass of BaseImpl that adds no members.
 */
package app.purchase

open class FallbackImpl : BaseImpl()
