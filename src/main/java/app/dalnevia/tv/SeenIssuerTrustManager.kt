package app.dalnevia.tv

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Records the first certificate's issuer in seen[0] and refuses every chain; seen needs at least
 * one slot, and an empty chain leaves it untouched.
 */
class SeenIssuerTrustManager(private val seen: Array<String?>) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Client certificates are never accepted.
        throw CertificateException()
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Only the issuer's name is kept.
        if (chain.isNotEmpty()) seen[0] = chain[0].issuerX500Principal.name
        // Always refused: this only looks at who issued the certificate.
        throw CertificateException("only looking")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
