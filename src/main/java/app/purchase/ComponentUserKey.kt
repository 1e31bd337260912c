package app.purchase

/** A launcher activity of one user profile: the app list's key ([AppKey]). */
typealias ComponentUserKey = AppKey
