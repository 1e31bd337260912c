/*
 * Declares a singleton object with no members or state.
 */
package app.purchase

object SingletonHolder2 {

}
