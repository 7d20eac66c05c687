package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.net.checkCsrfHeaderPlugin
import fleet.util.async.Consumed
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import kotlin.coroutines.CoroutineContext

/**
 * Run the Dock HTTP server and pass its [DockHttp] view to [cc].
 *
 * The server is stopped once [cc] returns or fails.
 */
suspend fun dockHttpApi(
  legacyContext: CoroutineContext,
  port: Int,
  host: String,
  cc: suspend (DockHttp) -> Consumed,
  csrfToken: String,
  localShipDescriptor: LocalShipDescriptor,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  dockExit: DockExit,
) = consume {
  // Rejects every request that carries an Origin header.
  val crossOriginPlugin = createApplicationPlugin("DockCrossOrigin", CrossOriginPluginConfig)
  // The server's coroutines join this scope through parentCoroutineContext.
  coroutineScope {
    val server = embeddedServer(
      CIO,
      port,
      host,
      watchPaths = emptyList(),
      parentCoroutineContext = currentCoroutineContext() + CoroutineName("DockServer") + legacyContext,
    ) {
      install(crossOriginPlugin)
      install(checkCsrfHeaderPlugin(
        fleetCSRFTokenHeaderName,
        csrfToken,
        "Forbid cross-site requests",
        csrfFailureHandler,
      ))
      install(IgnoreTrailingSlash)
      routing(dockRoutes(localShipDescriptor, runMode, protocolHandler, shipScope, recentShips, httpClient, dockExit, csrfToken))
    }
    // Starts without blocking so [cc] can run while the server handles requests.
    server.start(wait = false)
    try {
      // Reports the address actually bound, which differs from [port] when port 0 lets the system
      // choose. The cast holds only for the CIO engine above, and first() throws if no connector
      // is resolved.
      val connector = (server.engine as CIOApplicationEngine).resolvedConnectors().first()
      cc(DockHttp(realHost = connector.host, realPort = connector.port, csrfToken = csrfToken))
    }
    finally {
      // Stopping blocks, so it runs interruptibly on the IO dispatcher. This also runs when
      // [cc] throws.
      runInterruptible(Dispatchers.IO, StopServerAction(server))
    }
  }
}

/**
 * Runs [body], which hands the server on to its consumer.
 */
internal suspend fun consume(body: suspend () -> Consumed): Consumed = body()

/** Answers a request that failed the CSRF check. */
internal val csrfFailureHandler: suspend (ApplicationCall) -> Unit = { call ->
  call.respond(HttpStatusCode.Forbidden)
}
