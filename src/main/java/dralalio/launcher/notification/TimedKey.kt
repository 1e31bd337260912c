package dralalio.launcher.notification

/**
 * A class to store a notification key, name, timestamp and serial.
 */
class TimedKey {
    /**
     * Every property can only be set inside this class; from outside, key and name read as null
     * and the numbers as 0 until it sets them.
     */
    var key: String? = null
        private set
    var timestamp: Long = 0L
        private set
    var name: String? = null
        private set
    var serial: Long = 0L
        private set
}
