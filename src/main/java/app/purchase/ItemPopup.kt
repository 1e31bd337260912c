package app.purchase

/** The popup of one item, anchored on its row: the details popup ([DetailsDialogModel.show]). */
typealias ItemPopup = DetailsDialogModel
