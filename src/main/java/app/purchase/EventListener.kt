/*
 * Defines an abstract base class of callbacks for the stages of an HTTP call, such as DNS,
 * connecting, the secure handshake, request and response headers and bodies, and the end or
 * failure of the call. Each callback takes the okhttp3 Call it belongs to, so a single listener
 * can tell calls apart. Subclasses override only the stages they care about. A shared do-nothing
 * instance and a per-call Factory are provided.
 */
package app.purchase

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Handshake
import okhttp3.HttpUrl as ItemKey
import okhttp3.Protocol as ApplicationProtocol
import okhttp3.RequestBody
import okhttp3.Response

/** Hooks for call lifecycle events; every method does nothing unless overridden. */
abstract class EventListener {
  open fun callStart(call: Call) {}

  open fun dnsStart(call: Call, domainName: String) {}

  open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}

  open fun connectStart(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy
  ) {}

  open fun secureConnectStart(call: Call) {}

  open fun secureConnectFailed(call: Call, ioe: IOException) {}

  /**
   * handshake is nullable, so overrides must cope with null.
   */
  open fun handshakeEnd(call: Call, handshake: Handshake?) {}

  /**
   * protocol may be null here and in connectEnd, so overrides must not assume a value.
   */
  open fun connectFailed(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: ApplicationProtocol?,
    ioe: IOException
  ) {}

  open fun connectEnd(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: ApplicationProtocol?
  ) {}

  /**
   * itemKey is an okhttp3.HttpUrl under the ItemKey import alias, as in proxySelectEnd.
   */
  open fun routeAcquired(call: Call, itemKey: ItemKey) {}

  open fun connectionAcquired(call: Call, connection: Connection) {}

  open fun connectionReleased(call: Call, connection: Connection) {}

  open fun proxySelectStart(call: Call) {}

  open fun proxySelectEnd(
    call: Call,
    itemKey: ItemKey,
    proxies: List<Proxy>
  ) {}

  open fun requestHeadersStart(call: Call) {}

  open fun requestFailed(call: Call, ioe: IOException) {}

  open fun requestBodyStart(call: Call, requestBody: RequestBody) {}

  open fun requestBodyEnd(call: Call, byteCount: Long) {}

  open fun responseHeadersStart(call: Call, response: Response) {}

  open fun responseHeadersEnd(call: Call, response: Response) {}

  open fun responseBodyStart(call: Call) {}

  open fun responseBodyEnd(call: Call, byteCount: Long) {}

  open fun responseFailed(call: Call) {}

  open fun responseClosed(call: Call, response: Response) {}

  open fun responseEvent(call: Call, response: Response) {}

  open fun responseHeadersFailed(call: Call) {}

  open fun callEvent(call: Call) {}

  open fun callEnd(call: Call) {}

  open fun callFailed(call: Call, ioe: IOException) {}

  companion object {
    /** A listener that ignores every event. */
    @JvmField val NONE: EventListener = object : EventListener() {}
  }

  /** Creates a listener for a single call. */
  fun interface Factory {
    /**
     * As a fun interface, a Factory can be written as a lambda, e.g. Factory { EventListener.NONE
     * } to ignore every call.
     */
    fun create(call: Call): EventListener
  }
}
