package app.purchase

/** A row of a launcher list. */
typealias DisplayItem = BaseItem
