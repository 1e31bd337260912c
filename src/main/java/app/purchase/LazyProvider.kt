package app.purchase

/** Produces a value when called (as the producers that ViewModelLazy takes). */
typealias LazyProvider<T> = () -> T
