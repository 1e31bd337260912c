package app.purchase

/** A row of the home page (a card, the clock, a favorite...): every home row is a list row. */
typealias HomeHsi = BaseItem

/** What a launch started from: the row tapped ([ScreenTagResolver] tags it by its kind). */
typealias LaunchTarget = BaseItem

/** The row a launch started from, as the event logger names it. */
typealias LaunchSource = LaunchTarget
