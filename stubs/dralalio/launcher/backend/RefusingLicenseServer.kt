// Stand-in for the launcher's licence server (shop.example / backend.example), which is not
// reachable here: a tiny HTTP server on this machine that refuses every request (sku check,
// purchase login) with 403 and an error body. Tests start it and point the billing server setting
// (BillingManager.KEY_SERVER_URL) at it. It never issues a token, so it never unlocks pro.
package dralalio.launcher.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class RefusingLicenseServer(port: Int = 0) : AutoCloseable {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Requests received so far, by path. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val count = AtomicInteger()

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            count.incrementAndGet()
            exchange.requestBody.readBytes()
            val body = """{"error":"purchase not accepted"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
    }
}
