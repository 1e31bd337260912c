package app.purchase

/** The optional row a picker shows above its items (a description of what to pick). */
typealias ExtraHeader = BaseItem
