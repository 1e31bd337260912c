package dralalio.launcher.util

import java.io.IOException

/** The server could not be reached, or did not accept a request. */
class ServerConnectionException(message: String, cause: Throwable? = null) : IOException(message, cause)
