/*
 * Declares FeedDefaults, a singleton object that holds no members.
 */
package app.purchase

object FeedDefaults
