/*
 * Declares a private open subclass of RootStub that adds no members.
 */
package app.purchase

private open class BaseStub : RootStub()
