package app.purchase

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/**
 * Cleans certificate chains; an instance for a trust manager is built by the [Platform].
 */
abstract class CertificateChainCleaner {
    /**
     * Returns the cleaned `chain`.
     *
     * @param chain the candidate chain.
     * @param hostname the hostname to match.
     */
    abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        /**
         * Returns a [CertificateChainCleaner] for `trustManager`.
         */
        fun get(trustManager: X509TrustManager): CertificateChainCleaner {
            // The cleaner comes from the current Platform, so its behaviour depends on the runtime
            // platform in use.
            return SocketProvider.get().buildCertificateChainCleaner(trustManager)
        }
    }
}
