package app.purchase

/** Told about what happens to the rows of a list (see [ItemActionListener]). */
interface BaseItemListener
