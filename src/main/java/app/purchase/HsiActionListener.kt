package app.purchase

/** A row that handles taps and long presses on its views itself: the adapter forwards them. */
interface HsiActionListener
