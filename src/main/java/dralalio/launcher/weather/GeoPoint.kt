package dralalio.launcher.weather

/** A place on earth in degrees, as the weather settings store it (floats). */
data class GeoPoint(val latitude: Float, val longitude: Float)
