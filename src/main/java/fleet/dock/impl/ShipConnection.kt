package fleet.dock.impl

import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.util.ThrowableHolder
import fleet.util.logging.KLoggers
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.send
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private object ShipConnection {
  val logger = KLoggers.logger(ShipConnection::class)
}

/**
 * A websocket connection to a ship's workspace endpoint.
 */
internal class ShipWsConnection(private val session: DefaultClientWebSocketSession) {
  suspend fun send(text: String) = session.send(text)

  /** Pipes frames both ways between [serverSession] and the ship until one side closes. */
  suspend fun connectToShipProxy(serverSession: WebSocketSession, shipHandle: ShipHandle) = coroutineScope {
    launch {
      for (frame in serverSession.incoming) session.send(frame.copy())
      session.close()
    }
    launch {
      for (frame in session.incoming) serverSession.send(frame.copy())
      serverSession.close()
    }
  }
}

/** Connects to the workspace endpoint of the ship that the `id` parameter names. */
internal suspend fun DefaultWebSocketServerSession.getShipConnection(
  shipScope: ShipScope,
  httpClient: HttpClientApi,
): Pair<ShipHandle, ShipWsConnection> {
  val shipId = ShipId(call.parameters["id"]!!)
  val handle = requireNotNull(shipScope.ships.value[shipId]) { "Ship with id ${shipId.id} doesn't exist" }.handle
  val endpoint = shipEndpoint(handle.await().state.value)
  return handle to ShipWsConnection(httpClient.httpClient().webSocketSession(host = endpoint.workspaceHost, port = endpoint.workspacePort, path = "/"))
}

internal enum class RemoteWebsocketEndpoint { http }

internal data class RemoteWebSocketConnectionClosed(
  val endpoint: RemoteWebsocketEndpoint,
  val message: String,
  val session: WebSocketSession,
  val cause: ThrowableHolder,
)

/** Keeps a record of a closed connection in the log. */
internal fun register(event: RemoteWebSocketConnectionClosed) {
  ShipConnection.logger.warn { "${event.message} (${event.endpoint}): ${event.cause.className}: ${event.cause.message}" }
}
