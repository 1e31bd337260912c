// Stand-in for the Sesame bridge library (see SesameFrontend.kt): its callbacks.
package ninja.sesame.lib.bridge.v1

interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}

interface IntegrationOnComplete {
    fun onComplete(isAccessGranted: Boolean)
}

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}
