/*
 * Wraps an X509TrustManager so that each client or server chain check is forwarded to the
 * delegate. When the delegate rejects a chain, the rejection is logged at debug level with every
 * certificate's subject and issuer, and then the same exception is rethrown.
 */
package fleet.dock.impl.network

import fleet.util.logging.KLoggers
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class LoggingTrustManager(val delegate: X509TrustManager) : X509TrustManager {

  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    // getOrThrow rethrows the delegate's failure after logging it, so the trust decision stays
    // exactly the delegate's and only logging is added.
    delegate.runCatching { checkClientTrusted(chain, authType) }
      .onFailure { err -> logger.debug(err) { "checkClientTrusted failed for authType $authType chain: [\n${chain?.joinToString(",\n") { it.alias() }}\n]" } }
      .getOrThrow()
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    runCatching { delegate.checkServerTrusted(chain, authType) }
      .onFailure { err -> logger.debug(err) { "checkServerTrusted failed for authType $authType chain: [\n${chain?.joinToString(",\n") { it.alias() }}\n]" } }
      .getOrThrow()
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

  companion object {
    private val logger = KLoggers.logger(LoggingTrustManager::class)
  }
}

/**
 * Names a certificate in the failure logs by its subject and issuer.
 */
private fun X509Certificate.alias(): String = "${subjectX500Principal.name} (issuer ${issuerX500Principal.name})"
