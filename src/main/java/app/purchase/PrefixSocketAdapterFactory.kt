package app.purchase

import javax.net.ssl.SSLSocket

/** Matches sockets whose class lies in the package [prefix] and builds adapters for them. */
class PrefixSocketAdapterFactory internal constructor(
    private val prefix: String
) : ProviderAdapter.Factory {

    override fun matchesSocket(socket: SSLSocket): Boolean {
        // The trailing dot limits matches to that package and its subpackages, so prefix "a.b"
        // does not match class "a.bc.X".
        return socket.javaClass.name.startsWith("${prefix}.")
    }

    override fun createAdapter(socket: SSLSocket): SocketAdapter {
        // The adapter is chosen by the socket's runtime class.
        return PlatformSocketFactory.adapterFor(socket::class.java)
    }
}
