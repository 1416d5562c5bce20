package app.bike

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trust manager for the TLS link to the phone's own Android Auto head-unit server on 127.0.0.1,
 * whose certificate is self-signed: every certificate is accepted.
 */
class TrustAllManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
