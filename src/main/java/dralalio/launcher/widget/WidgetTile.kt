package dralalio.launcher.widget

/** The home widget's item: the files name it both WidgetTile and IconScaler. */
typealias WidgetTile = IconScaler
