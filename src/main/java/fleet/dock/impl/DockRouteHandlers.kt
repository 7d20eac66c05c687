/*
 * Defines the HTTP route handlers as suspend function objects. Each takes its dependencies at
 * construction and, on a request, delegates to an extension on RoutingContext. FleetUrlHandler
 * holds the only branching: it decides between a 501 body and handing the URL to the protocol
 * handler. writeShipsBlock builds the writer callback that streams the ships map as JSON.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.RunningShipInfoSerializable
import fleet.net.HttpClientApi
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import java.io.Writer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal class ShipDescriptorHandler(private val localShipDescriptor: LocalShipDescriptor) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.respondShipDescriptor(localShipDescriptor)
}

/**
 * Takes a URL that another start of the dock forwards, as text. The URL is handled after the answer, so
 * the forwarding start does not wait for what it opens.
 */
internal class FleetUrlHandler(
  private val runMode: RunMode,
  private val localShipDescriptor: LocalShipDescriptor,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val shipScope: ShipScope,
  private val recentShips: RecentShips,
  private val httpClient: HttpClientApi,
) : suspend (RoutingContext) -> Unit {
  /**
   * The request body is read before the handler is awaited, and the whole text is taken as the
   * URL.
   */
  override suspend fun invoke(context: RoutingContext) = with(context) {
    val url = call.receiveText()
    val handler = protocolHandler.await()
    when {
      // In post-installation mode every URL gets a 501 with a status body, before the handler's
      // accepts is even asked.
      runMode is RunMode.PostInstallation ->
        call.respondTextWriter(ContentType.Application.Json, HttpStatusCode.NotImplemented) { writePostInstallationStatus(runMode) }
      // A URL the handler refuses also gets a 501, with a body from writeUrlNotImplemented.
      !handler.accepts(url) ->
        call.respondTextWriter(ContentType.Application.Json, HttpStatusCode.NotImplemented) { writeUrlNotImplemented() }
      else -> {
        // Launched on the application's scope rather than the call's, so handling outlives the
        // request. Errors raised by handle never change the 200 already sent.
        call.application.launch {
          handler.handle(url, shipScope, recentShips, httpClient, localShipDescriptor.getDefaultShipDescriptor(), null)
        }
        call.respond(HttpStatusCode.OK)
      }
    }
  }
}

internal class QuitHandler(private val dockExit: DockExit) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    // The quit is requested before the reply is written, and the reply has no body.
    dockExit.quit(0)
    context.call.respond(HttpStatusCode.OK)
  }
}

internal class ShipListHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.respondWithShips(shipScope)
}

internal class LaunchHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.launchShipRoute(shipScope)
}

internal class ShipIndexHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.respondWithShip(shipScope)
}

/**
 * Only this handler captures the CSRF token; checkedShipEndpoint does the checking.
 */
internal class EndpointHandler(private val csrfToken: String, private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.checkedShipEndpoint(csrfToken, shipScope)
}

internal class DescriptorHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.shipInfoRoute(shipScope)
}

internal class ShutdownHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.shutdownShipRoute(shipScope)
}

internal class FocusHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.focusShip(shipScope)
}

internal class ShowNotificationHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.performShipAction(shipScope)
}

internal class OpenFilesHandler(private val shipScope: ShipScope) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) = context.openFilesRoute(shipScope)
}

/**
 * Writes the ships as one JSON object, keyed by ship id.
 */
internal fun writeShipsBlock(ships: Map<String, RunningShipInfoSerializable>): suspend Writer.() -> Unit = {
  runInterruptible {
    // The whole map is encoded to one string, then appended. runInterruptible lets cancellation
    // interrupt the blocking write. For example, a map with the single key "a" becomes
    // {"a":{...}}.
    append(defaultJson.encodeToString(MapSerializer(String.serializer(), RunningShipInfoSerializable.serializer()), ships))
  }
}
