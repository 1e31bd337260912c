/*
 * Supplies TLS socket handling on Android API 29 and later through a list of socket adapters,
 * keeping only those that report support. Protocol selection and TLS setup go to the first adapter
 * that matches the given socket. Cleartext permission is read from the platform's network security
 * policy. Certificate chain cleaning uses a trust-manager lookup, falling back to the base class.
 * buildIfSupported returns null off Android or below API 29.
 */
package app.purchase

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol as ApplicationProtocol

/**
 * Socket provider used on Android API 29 and newer.
 */
class PlatformTlsProvider : SocketProvider() {
    private val providers: List<SocketAdapter>

    init {
        val adapters = listOf(
            PlatformProvider.buildIfSupported(),
            ProviderAdapter(PlatformSocketFactory.create()),
            ProviderAdapter(Jdk8SocketAdapter.buildIfSupported()),
            ProviderAdapter(Jdk9SocketAdapter.buildIfSupported())
        )

        // Filtering keeps list order, so when several adapters match a socket, the one listed
        // earlier wins.
        this.providers = adapters.filter { it.isSupported() }
    }

    @SuppressLint("NewApi") // only created on API 29+
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    /**
     * Delegates to the first [SocketAdapter] that matches the socket.
     */
    override fun selectProtocol(sslSocket: SSLSocket): String? {
        // Yields null when no adapter matches the socket.
        return providers.find { it.matchesSocket(sslSocket) }
                ?.selectProtocol(sslSocket)
    }

    override fun configureTls(
        sslSocket: SSLSocket,
        tlsServerName: String?,
        protocols: List<ApplicationProtocol>
    ) {
        // With no matching adapter, the socket is left as it was.
        providers.find { it.matchesSocket(sslSocket) }
                ?.configureTls(sslSocket, tlsServerName, protocols)
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
            TrustManagerCleaners.instance.cleanerFor(trustManager) ?: super.buildCertificateChainCleaner(trustManager)

    companion object {

        // Evaluated once, when the companion object initialises.
        private val isSupported: Boolean = SocketProvider.isAndroid() && Build.VERSION.SDK_INT >= 29

        fun isAvailable() = isSupported

        fun buildIfSupported(): SocketProvider? = if (isAvailable()) PlatformTlsProvider() else null
    }
}
