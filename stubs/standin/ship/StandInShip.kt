// Stand-in for the ship (a host program the dock loads as code): a plain ship built from its type and params, echoing websocket frames on loopback.
package standin.ship

import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.name
import fleet.dock.connectors.roots
import fleet.modules.api.FleetModuleLayerLoader
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.serialization.defaultJson
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Path
import java.util.UUID

/** Found as a service through the ship's code layer (registered in the layout's code cache). */
class StandInShipLauncherProvider : ShipLauncherProvider {
  override suspend fun withShipLauncher(
    shipBundle: ShipBundle,
    moduleLayerLoader: FleetModuleLayerLoader,
    params: Map<String, Any?>,
    body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  ) = coroutineScope { body(StandInShipLauncher) }
}

private object StandInShipLauncher : ShipLauncher {
  override fun launch(shipId: ShipId, shipType: ShipType, shipParams: ShipParams, additionalParams: Map<String, Any?>): Resource<Ship> =
    resource { cc ->
      val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        install(WebSockets)
        routing {
          webSocket("/") {
            for (frame in incoming) outgoing.send(frame)
          }
        }
      }.startSuspend(wait = false)
      try {
        val params = (shipParams.config as? JsonObject)?.let { defaultJson.decodeFromJsonElement(LocalWorkspaceParams.serializer(), it) }
                     ?: LocalWorkspaceParams()
        val now = System.currentTimeMillis()
        val state = buildJsonObject {
          put("name", params.workspaceName ?: params.files.firstOrNull()?.let { Path.of(it).fileName?.toString() } ?: shipType.type)
          put("creationTime", now)
          put("lastLoadedTime", now)
          put("persistent", shipType == LocalWorkspaceParams.type)
          put("workspaceId", params.workspaceId ?: UUID.randomUUID().toString())
          put("workspaceHost", "127.0.0.1")
          put("workspacePort", server.engine.resolvedConnectors().first().port)
          put("workspaceSecret", UUID.randomUUID().toString())
          put("roots", JsonArray(params.files.map(::JsonPrimitive)))
        }
        cc(StandInShip(shipId, MutableStateFlow(ShipState(state))))
      }
      finally {
        withContext(NonCancellable) { server.stopSuspend(0, 1000) }
      }
    }
}

private class StandInShip(private val shipId: ShipId, override val state: MutableStateFlow<ShipState>) : Ship {
  private val self get() = "${state.value.name} (${shipId.id})"

  private fun answer(body: () -> String): Deferred<String?> = CompletableDeferred<String?>().apply { completeWith(runCatching(body)) }

  override fun perform(command: String, params: Map<String, String>): Deferred<String?> = answer {
    when (command) {
      "openFiles" -> {
        val files = defaultJson.decodeFromString(LocalWorkspaceParams.serializer(), params.getValue("request")).files
        val roots = state.updateAndGet { ShipState(JsonObject(it.values + ("roots" to JsonArray((it.roots + files).distinct().map(::JsonPrimitive))))) }.roots
        "Ship $self opened $files; its roots are $roots"
      }
      else -> "Ship $self performed $command with $params"
    }
  }

  override fun handleUri(component: String, path: String, parameters: Map<String, String>): Deferred<String?> = answer {
    "Ship $self handled $component/$path with $parameters"
  }
}
