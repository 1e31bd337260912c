package dralalio.launcher.util

/** The server answered with the HTTP status [code]. */
class HttpException(val code: Int) : Exception("HTTP $code")
