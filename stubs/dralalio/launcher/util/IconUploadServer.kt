// Stand-in for the icon server that takes the custom icons users chose, which is not reachable here: a
// small HTTP server on this machine that keeps the body of every POST to <base> and answers 200. Tests
// start it and point the setting CustomIconUploadScheduler.KEY_SERVER_URL at its [baseUrl].
package dralalio.launcher.util

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class IconUploadServer : AutoCloseable {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The bodies of the uploads received so far. */
    val uploads: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/icons") { exchange ->
            val ok = exchange.requestMethod == "POST"
            if (ok) uploads.add(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(if (ok) 200 else 405, -1)
            exchange.close()
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/icons"

    override fun close() = server.stop(0)
}
