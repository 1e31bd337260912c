/*
 * Supplies the TLS platform layer for OkHttp. SocketProvider.get() picks one provider per process,
 * lazily. That provider answers the cleartext question, sets ALPN and the server name on sockets,
 * reads back the agreed protocol, and builds the chain cleaner that checks server certificates.
 * Work for each provider goes through SocketAdapter: PlatformProvider for Android 10 sockets,
 * OpenSslSocketAdapter calling OpenSSLSocketImpl methods by reflection, Jdk9SocketAdapter for the
 * Java 9 SSLParameters API, and ProviderAdapter, which builds its adapter from a factory on the
 * first matching socket. Chain cleaning either defers to the platform's X509TrustManagerExtensions
 * or rebuilds the chain itself in BasicCertificateChainCleaner.
 */
package app.purchase

import android.annotation.SuppressLint
import android.net.http.X509TrustManagerExtensions
import android.net.ssl.SSLSockets
import android.os.Build
import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okio.Buffer
import okhttp3.Protocol as ApplicationProtocol

// OkHttp keeps its TLS platform layer (okhttp3.internal.platform) out of its public API, so
// PlatformTlsProvider, PrefixSocketAdapterFactory and CertificateChainCleaner run on these.

/** The TLS platform: cleartext policy, ALPN and the certificate chain cleaner. */
open class SocketProvider {
    /**
     * The base provider permits cleartext to every host, negotiates no protocol and configures
     * nothing; subclasses override whatever their platform supports.
     */
    open fun isCleartextTrafficPermitted(hostname: String): Boolean = true

    open fun selectProtocol(sslSocket: SSLSocket): String? = null

    open fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>) {}

    open fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
        BasicCertificateChainCleaner(trustManager)

    companion object {
        // Built once, on the first get(). When PlatformTlsProvider.buildIfSupported gives null,
        // the base provider is the fallback, so get() never returns null.
        private val platform: SocketProvider by lazy { PlatformTlsProvider.buildIfSupported() ?: SocketProvider() }

        fun get(): SocketProvider = platform

        // True only when the java.vm.name property is exactly Dalvik; a missing property gives
        // false.
        fun isAndroid(): Boolean = "Dalvik" == System.getProperty("java.vm.name")

        /** The ALPN names of [protocols]; ALPN has no name for HTTP/1.0. */
        fun alpnProtocolNames(protocols: List<ApplicationProtocol>): List<String> =
            protocols.filter { it != ApplicationProtocol.HTTP_1_0 }.map { it.toString() }
    }
}

/** Configures TLS on the sockets of one provider. */
interface SocketAdapter {
    /**
     * Whether the adapter can work in this runtime at all, whatever the socket.
     */
    fun isSupported(): Boolean

    fun matchesSocket(sslSocket: SSLSocket): Boolean

    fun selectProtocol(sslSocket: SSLSocket): String?

    fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>)
}

/** Builds its adapter from [factory] for the first socket the factory matches. */
class ProviderAdapter(private val factory: Factory) : SocketAdapter {
    /**
     * Set by the first socket the factory matches, then reused for every later socket; only
     * written inside the synchronized delegateFor.
     */
    private var delegate: SocketAdapter? = null

    interface Factory {
        fun matchesSocket(socket: SSLSocket): Boolean

        fun createAdapter(socket: SSLSocket): SocketAdapter
    }

    /**
     * Always true, because whether the factory applies is only decided per socket.
     */
    override fun isSupported(): Boolean = true

    override fun matchesSocket(sslSocket: SSLSocket): Boolean = factory.matchesSocket(sslSocket)

    /**
     * Null until a matching socket has built the delegate.
     */
    override fun selectProtocol(sslSocket: SSLSocket): String? = delegateFor(sslSocket)?.selectProtocol(sslSocket)

    override fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>) {
        delegateFor(sslSocket)?.configureTls(sslSocket, tlsServerName, protocols)
    }

    /**
     * Synchronized, so two threads meeting the first matching socket at once build only one
     * delegate. A socket the factory does not match builds nothing. While no delegate exists,
     * callers get null and configureTls does nothing.
     */
    @Synchronized
    private fun delegateFor(sslSocket: SSLSocket): SocketAdapter? {
        if (delegate == null && factory.matchesSocket(sslSocket)) {
            delegate = factory.createAdapter(sslSocket)
        }
        return delegate
    }
}

/** Android 10's own TLS sockets, through android.net.ssl.SSLSockets. */
@SuppressLint("NewApi")
class PlatformProvider : SocketAdapter {
    /**
     * Android 10 is API level 29, the first release with android.net.ssl.SSLSockets.
     */
    override fun isSupported(): Boolean = SocketProvider.isAndroid() && Build.VERSION.SDK_INT >= 29

    /**
     * Checking isSupported first keeps the SSLSockets call off older releases and non-Android VMs.
     */
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = isSupported() && SSLSockets.isSupportedSocket(sslSocket)

    override fun selectProtocol(sslSocket: SSLSocket): String? = negotiatedProtocol(sslSocket)

    override fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>) {
        // Session tickets let later connections to the same server resume the TLS session.
        SSLSockets.setUseSessionTickets(sslSocket, true)
        setApplicationProtocols(sslSocket, protocols)
    }

    companion object {
        /**
         * Always builds the adapter; isSupported tells callers whether it applies here.
         */
        fun buildIfSupported(): SocketAdapter = PlatformProvider()
    }
}

/** Sockets of Conscrypt-style providers, driven through their OpenSSLSocketImpl methods. */
object PlatformSocketFactory {
    /** Google Play services' Conscrypt provider. */
    fun create(): ProviderAdapter.Factory = PrefixSocketAdapterFactory("com.google.android.gms.org.conscrypt")

    fun adapterFor(socketClass: Class<*>): SocketAdapter {
        var implClass: Class<*> = socketClass
        // Walks up from the socket's class to the first ancestor whose simple name is
        // OpenSSLSocketImpl, because the reflective adapter looks up a method declared on that
        // class. Running out of superclasses throws AssertionError.
        while (implClass.simpleName != "OpenSSLSocketImpl") {
            implClass = implClass.superclass
                ?: throw AssertionError("No OpenSSLSocketImpl superclass of socket of type $socketClass")
        }
        return OpenSslSocketAdapter(implClass)
    }
}

/** Reflective adapter for the sockets of [socketClass] (an OpenSSLSocketImpl). */
class OpenSslSocketAdapter(private val socketClass: Class<*>) : SocketAdapter {
    /**
     * getDeclaredMethod finds setUseSessionTickets only if socketClass declares it itself.
     * getMethod below also finds inherited public methods. Any missing method makes the
     * constructor throw NoSuchMethodException.
     */
    private val setUseSessionTickets = socketClass.getDeclaredMethod("setUseSessionTickets", Boolean::class.javaPrimitiveType)
    private val setHostname = socketClass.getMethod("setHostname", String::class.java)
    private val getAlpnSelectedProtocol = socketClass.getMethod("getAlpnSelectedProtocol")
    private val setAlpnProtocols = socketClass.getMethod("setAlpnProtocols", ByteArray::class.java)

    override fun isSupported(): Boolean = true

    /**
     * Instances of subclasses of the impl class match too.
     */
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = socketClass.isInstance(sslSocket)

    override fun selectProtocol(sslSocket: SSLSocket): String? {
        // A socket of another class gives null instead of a failed reflective call.
        if (!matchesSocket(sslSocket)) return null
        // No agreed protocol comes back as a null array and gives null; otherwise the bytes are
        // read as UTF-8, such as h2.
        return (getAlpnSelectedProtocol.invoke(sslSocket) as ByteArray?)?.toString(Charsets.UTF_8)
    }

    override fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>) {
        if (!matchesSocket(sslSocket)) return
        setUseSessionTickets.invoke(sslSocket, true)
        // With no server name, setHostname is never called and the socket's hostname stays unset.
        if (tlsServerName != null) setHostname.invoke(sslSocket, tlsServerName)
        // ALPN wire format: each name preceded by its length in one byte.
        val names = Buffer()
        for (name in SocketProvider.alpnProtocolNames(protocols)) {
            // writeByte keeps only the low 8 bits, and length counts chars, which equals the byte
            // count for ASCII names. For example, h2 and http/1.1 become 02 h2 08 http/1.1, 12
            // bytes in all.
            names.writeByte(name.length)
            names.writeUtf8(name)
        }
        // readByteArray drains the buffer, so the array holds exactly the written names.
        setAlpnProtocols.invoke(sslSocket, names.readByteArray())
    }
}

/** Conscrypt's own sockets (org.conscrypt). */
object Jdk8SocketAdapter {
    fun buildIfSupported(): ProviderAdapter.Factory = PrefixSocketAdapterFactory("org.conscrypt")
}

/** Any other socket, through the Java 9 TLS API (SSLParameters.applicationProtocols). */
class Jdk9SocketAdapter : SocketAdapter {
    override fun isSupported(): Boolean = true

    /**
     * Matches every socket; negotiatedProtocol copes with sockets that lack the Java 9 method.
     */
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = true

    override fun selectProtocol(sslSocket: SSLSocket): String? = negotiatedProtocol(sslSocket)

    override fun configureTls(sslSocket: SSLSocket, tlsServerName: String?, protocols: List<ApplicationProtocol>) {
        setApplicationProtocols(sslSocket, protocols)
    }

    companion object {
        /**
         * This factory matches every socket, so a ProviderAdapter over it builds its
         * Jdk9SocketAdapter on the very first socket.
         */
        fun buildIfSupported(): ProviderAdapter.Factory = object : ProviderAdapter.Factory {
            override fun matchesSocket(socket: SSLSocket): Boolean = true

            override fun createAdapter(socket: SSLSocket): SocketAdapter = Jdk9SocketAdapter()
        }
    }
}

@SuppressLint("NewApi")
private fun setApplicationProtocols(sslSocket: SSLSocket, protocols: List<ApplicationProtocol>) {
    // getSSLParameters hands out a copy, so the edit only takes effect once the parameters are set
    // back below.
    val parameters = sslSocket.sslParameters
    // Order is kept and HTTP/1.0 dropped. For example, [HTTP_1_0, HTTP_1_1, HTTP_2] becomes
    // [http/1.1, h2].
    parameters.applicationProtocols = SocketProvider.alpnProtocolNames(protocols).toTypedArray()
    sslSocket.sslParameters = parameters
}

/** The protocol ALPN agreed on, or null when there was none. */
@SuppressLint("NewApi")
private fun negotiatedProtocol(sslSocket: SSLSocket): String? = try {
    // The socket gives null before the handshake has settled a protocol and an empty string when
    // ALPN agreed nothing; both become null.
    sslSocket.applicationProtocol?.takeIf { it.isNotEmpty() }
} catch (e: UnsupportedOperationException) {
    // The default SSLSocket.getApplicationProtocol throws this on implementations without ALPN
    // support; that counts as no protocol.
    null
}

/** Chain cleaners that Android's trust manager extensions provide. */
class TrustManagerCleaners {
    /** A cleaner that lets the platform build the trusted chain, or null when [trustManager] can't. */
    fun cleanerFor(trustManager: X509TrustManager): CertificateChainCleaner? {
        // The extensions constructor rejects, with IllegalArgumentException, a trust manager it
        // can't wrap; the caller then gets null.
        val extensions = try {
            X509TrustManagerExtensions(trustManager)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return object : CertificateChainCleaner() {
            override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
                // A certificate that is not X.509 throws ClassCastException here.
                val certificates = chain.map { it as X509Certificate }.toTypedArray()
                try {
                    // Returns the chain the platform built and trusts, which may differ from the
                    // certificates the server sent.
                    return extensions.checkServerTrusted(certificates, "RSA", hostname)
                } catch (e: CertificateException) {
                    // Rethrown as the TLS peer-unverified exception, with the original failure
                    // kept as its cause.
                    throw SSLPeerUnverifiedException(e.message).apply { initCause(e) }
                }
            }
        }
    }

    companion object {
        /**
         * One shared instance; it keeps no state of its own.
         */
        val instance = TrustManagerCleaners()
    }
}

/**
 * Rebuilds the chain from the server's certificates: from the leaf, each next certificate is the
 * one that signed the last, up to a root the trust manager accepts.
 */
class BasicCertificateChainCleaner(trustManager: X509TrustManager) : CertificateChainCleaner() {
    /**
     * Accepted issuers grouped by subject. Looking up a certificate's issuer name gives every
     * candidate root, since several roots may share one subject.
     */
    private val trustRoots = trustManager.acceptedIssuers.groupBy { it.subjectX500Principal }

    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        // Certificates not yet placed in the chain. Any left over, such as unrelated extras the
        // server sent, are left out of the result.
        val queue = java.util.ArrayDeque(chain)
        // The first certificate is the leaf; an empty chain throws NoSuchElementException here.
        val result = mutableListOf<Certificate>(queue.removeFirst())
        var foundTrustedCertificate = false

        // Each step adds one signer, at most MAX_SIGNERS times. Trace: the server sends [leaf,
        // inter, extra]. Step 0 finds no trusted issuer for leaf and takes inter from the queue.
        // Step 1 finds trusted root R for inter and adds it. R is self-signed, so [leaf, inter, R]
        // is returned.
        followIssuerChain@ for (c in 0 until MAX_SIGNERS) {
            val toVerify = result[result.size - 1] as X509Certificate
            val trustedCert = findTrustedIssuer(toVerify)
            if (trustedCert != null) {
                // The trusted cert is added unless the chain is just the leaf and the leaf is that
                // very trusted cert.
                if (result.size > 1 || toVerify != trustedCert) result.add(trustedCert)
                // A self-signed trusted certificate ends the chain.
                if (verifySignature(trustedCert, trustedCert, result.size - 2)) return result
                // A trusted cert signed by another trusted cert keeps the loop looking for that
                // issuer. If none turns up, the chain up to it is still returned.
                foundTrustedCertificate = true
                continue
            }
            val i = queue.iterator()
            while (i.hasNext()) {
                val signingCert = i.next() as X509Certificate
                // minIntermediates is result.size - 1, the number of CA certificates already below
                // this signer. Signing the leaf needs basicConstraints >= 0, which means any CA.
                if (verifySignature(toVerify, signingCert, result.size - 1)) {
                    // Removed so the same certificate can't be placed in the chain twice.
                    i.remove()
                    result.add(signingCert)
                    continue@followIssuerChain
                }
            }
            if (foundTrustedCertificate) return result
            throw SSLPeerUnverifiedException("Failed to find a trusted cert that signed $toVerify")
        }
        // Reached only when every step added a signer without ever reaching a self-signed trusted
        // root.
        throw SSLPeerUnverifiedException("Certificate chain too long: $result")
    }

    /**
     * The first candidate root whose public key verifies the certificate's signature, or null.
     */
    private fun findTrustedIssuer(cert: X509Certificate): X509Certificate? =
        trustRoots[cert.issuerX500Principal]?.firstOrNull {
            try {
                cert.verify(it.publicKey)
                true
            } catch (e: GeneralSecurityException) {
                false
            }
        }

    private fun verifySignature(toVerify: X509Certificate, signingCert: X509Certificate, minIntermediates: Int): Boolean {
        // The cheap name check runs before the signature verification.
        if (toVerify.issuerX500Principal != signingCert.subjectX500Principal) return false
        // basicConstraints is -1 for a non-CA certificate, so it never qualifies. A CA with path
        // length 0 qualifies only when no intermediate sits below it.
        if (signingCert.basicConstraints < minIntermediates) return false
        return try {
            toVerify.verify(signingCert.publicKey)
            true
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    private companion object {
        /**
         * Limits the chain to the leaf plus at most nine signers.
         */
        const val MAX_SIGNERS = 9
    }
}
