// Stand-in for the weather forecast service, which is not reachable here: a small HTTP server on
// this machine that answers GET <base>/<lat>,<lon> with the forecast JSON it was given ("currently",
// "hourly", "daily" blocks, times in seconds) and 404 while it has none. Tests start it and point
// the weather server setting (WeatherProvider.KEY_SERVER_URL) at its [baseUrl].
package dralalio.launcher.weather

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class ForecastServer(port: Int = 0) : AutoCloseable {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The forecast answered for every location; null answers 404. */
    @Volatile
    var forecast: String? = null

    /** Paths (with query) of the requests received so far. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/forecast") { exchange ->
            requests.add(exchange.requestURI.toString())
            val body = forecast
            val bytes = (body ?: "{\"error\":\"no forecast\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/forecast"

    override fun close() = server.stop(0)
}
