/*
 * Registers the dock's HTTP endpoints on a Ktor Routing, from the descriptor query and fleet URL
 * handling to per-ship actions under ships/{id}. DockRoutes is itself a function of Routing, so
 * dockRoutes builds one, applies it, then adds fleetRoutes to the same Routing. Most endpoints
 * delegate to handler objects built from the constructor's dependencies. Only perform is written
 * inline: it decodes a JSON PerformRequest, resolves the ship and awaits its result.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.PerformRequest
import fleet.net.HttpClientApi
import fleet.util.async.catching
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json

// Decodes the request body as JSON; on failure answers 400 and rethrows the error.
private suspend inline fun <reified T> ApplicationCall.receiveJson(): T {
  // The body is read as plain text first, so a decode failure can be reported with the parser's
  // message.
  val json = receiveText()
  // The 400 reply is sent before the error is rethrown, so the calling route never continues with
  // a bad body.
  return catching { Json.decodeFromString<T>(json) }
    .onFailure { cause ->
      respondText(cause.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
    }
    .getOrThrow()
}

/**
 * Within this class, shipScope is passed to every ships route, and csrfToken goes only to the
 * endpoint handler.
 */
internal class DockRoutes(
  private val localShipDescriptor: LocalShipDescriptor,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val shipScope: ShipScope,
  private val recentShips: RecentShips,
  private val httpClient: HttpClientApi,
  private val dockExit: DockExit,
  private val csrfToken: String,
) : (Routing) -> Unit {
  override fun invoke(routing: Routing) {
    routing.get("shipDescriptor", ShipDescriptorHandler(localShipDescriptor))
    routing.post("handleFleetUrl", FleetUrlHandler(runMode, localShipDescriptor, protocolHandler, shipScope,
                                                   recentShips, httpClient))
    routing.post("quit", QuitHandler(dockExit))
    routing.route("ships") {
      get("/", ShipListHandler(shipScope))
      post("launch", LaunchHandler(shipScope))
      // The routes in this block share the {id} path segment captured here.
      route("{id}") {
        get("/", ShipIndexHandler(shipScope))
        get("/endpoint", EndpointHandler(csrfToken, shipScope))
        get("descriptor", DescriptorHandler(shipScope))
        post("shutdown", ShutdownHandler(shipScope))
        post("focus", FocusHandler(shipScope))
        post("showNotification", ShowNotificationHandler(shipScope))
        post("openFiles", OpenFilesHandler(shipScope))
        post("perform") {
          // The body is decoded before the ship lookup, so a malformed body gets 400 even when the
          // id is unknown.
          val performRequest = call.receiveJson<PerformRequest>()
          // A null lookup returns from the handler here, and this block sends no further response.
          val (id, ship) = getShip(shipScope) ?: return@post
          val shipResult = ship.perform(performRequest.command, performRequest.params)
          // runCatching also catches cancellation, so the failure branch below must sort it out.
          runCatching {
            shipResult.await()
          }.onSuccess { result ->
            call.respondText(result ?: "Successfully performed action in ship ${id.id}")
          }.onFailure { cause ->
            if (cause !is CancellationException || call.isActive) {
              // Any non-cancellation failure, or a cancellation while the call is still active, is
              // answered with 500 and the cause's message. A cancellation after the call itself
              // has ended sends nothing.
              call.respondText(
                "Failed to perform action in ship ${id.id}" +
                (cause.message?.let { " with reason: $it" } ?: ""),
                status = HttpStatusCode.InternalServerError
              )
            }
          }
        }
      }
    }
  }
}

/**
 * The dock's routes: [DockRoutes], and the /fleet and /fleet-ws routes with their plugins.
 */
internal fun dockRoutes(
  localShipDescriptor: LocalShipDescriptor,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  dockExit: DockExit,
  csrfToken: String,
): Routing.() -> Unit = {
  DockRoutes(localShipDescriptor, runMode, protocolHandler, shipScope, recentShips, httpClient, dockExit, csrfToken)(this)
  fleetRoutes(this, shipScope, localShipDescriptor, recentShips, httpClient, csrfToken, runMode, protocolHandler)
}
