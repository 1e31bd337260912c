package app.purchase

/** The launcher list's mode: which page or picker it shows ([ScreenManager.mode]). */
typealias HsiMode = PickerMode
