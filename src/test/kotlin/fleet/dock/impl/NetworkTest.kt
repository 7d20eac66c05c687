/*
 * Checks network helpers. regionUrlMapper loads a host mapping list from the region's config and
 * rewrites URL hosts with it; a failed load's list is not used. LoggingTrustManager passes the
 * delegate's rejection through as the same exception. A local server stands in for the config
 * host, and a client plugin records each requested host and redirects the request there.
 */
package fleet.dock.impl

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import fleet.dock.connectors.region.Regions
import fleet.dock.impl.network.LoggingTrustManager
import fleet.dock.impl.region.regionUrlMapper
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import org.slf4j.LoggerFactory

class NetworkTest {
  @Test
  fun `region URLs are mapped with the list the region's config serves`() = runTest {
    // Counts config requests so that only the first one gets the 500 reply.
    val calls = AtomicInteger()
    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
      routing {
        get("/config/JetBrainsResourceMapping.json") {
          // The first answer fails, so its list must not be used.
          val fail = calls.getAndIncrement() == 0
          call.respondText(if (fail) """[{"example.com":"wrong"}]""" else """[{"a":"b","other":"c"},{"EXAMPLE.com":"example.cn"}]""",
                           status = if (fail) HttpStatusCode.InternalServerError else HttpStatusCode.OK)
        }
      }
    }.startSuspend()
    val port = server.engine.resolvedConnectors().first().port
    // Holds each host the client requested before the plugin rewrote it.
    val hosts = mutableListOf<String>()
    val client = HttpClient(io.ktor.client.engine.cio.CIO) {
      install(createClientPlugin("loopback") {
        // Every request is sent over HTTP to the local server, whatever host or scheme the mapper
        // used.
        onRequest { req, _ -> hosts += req.url.host; req.url.protocol = URLProtocol.HTTP; req.url.host = "127.0.0.1"; req.url.port = port }
      })
    }
    try {
      // The mapper is built with the china region and gets its client from the lambda.
      regionUrlMapper(MutableStateFlow(Regions.china.externalId)) { client }.use { map ->
        assertEquals("https://x.example.cn/other", map("https://x.Example.com/other"))
        assertEquals("https://other/", map("https://other/"))
      }
      assertEquals("www.jetbrains.com.cn", hosts.first())
    } finally {
      client.close()
      server.stopSuspend()
    }
  }

  @Test
  fun `a rejected chain still fails with the delegate's exception`() {
    (LoggerFactory.getILoggerFactory() as LoggerContext).getLogger(LoggingTrustManager::class.java).level = Level.DEBUG
    val err = CertificateException("rejected")
    val manager = LoggingTrustManager(object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw err
      override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw err
      override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    })
    // The chain is the first accepted issuer from the JVM's default trust store, so the manager
    // gets a real certificate to log.
    val chain = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
      .trustManagers.filterIsInstance<X509TrustManager>().first().acceptedIssuers.take(1).toTypedArray()
    // Both checks throw the delegate's own exception instance.
    assertSame(err, assertFails { manager.checkServerTrusted(chain, "RSA") })
    assertSame(err, assertFails { manager.checkClientTrusted(chain, "RSA") })
  }
}
