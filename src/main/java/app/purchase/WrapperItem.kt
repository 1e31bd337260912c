package app.purchase

/**
 * Marks a list entry that wraps an item of its own: tiles that are one show that item's popup on a
 * long press.
 */
interface WrapperItem
