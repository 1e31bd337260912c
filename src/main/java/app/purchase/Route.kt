/*
 * Holds one connection route, made of an okhttp3 address, a proxy and a socket address, with value
 * equality over all three.
 */
package app.purchase

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

class Route(val address: Address, val proxy: Proxy, val socketAddress: InetSocketAddress) {

    override fun equals(other: Any?): Boolean =
        other is Route && other.address == address && other.proxy == proxy && other.socketAddress == socketAddress

    /**
     * Combines the same three fields that equals compares, so equal routes hash alike.
     */
    override fun hashCode(): Int = 31 * (31 * (527 + address.hashCode()) + proxy.hashCode()) + socketAddress.hashCode()

    /**
     * Tunneling needs both an HTTPS address and an HTTP-type route proxy.
     */
    fun requiresTunnel(): Boolean = address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP
    override fun toString(): String = "Route{$socketAddress}"


}
