// Stand-in for fleet.dock.connectors: launching, finding and focusing ships through the ShipScope they are given.
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.net.HttpClientApi
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.UID
import fleet.util.serialization.defaultJson
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import java.nio.file.Path

fun <T> ShipScope.launchShip(
  descriptor: ShipDescriptor,
  shipType: ShipType,
  serializer: KSerializer<T>,
  params: T,
  tsp: TransientShipParameters,
): ShipHandle = launchShip(descriptor, shipType, ShipParams(defaultJson.encodeToJsonElement(serializer, params)), tsp)

suspend fun focus(handle: ShipHandle) {
  handle.await().perform("focus").await()
}

/** The running ship whose workspace is [workspaceId]. */
fun awaitFrontend(shipScope: ShipScope, workspaceId: UID): ShipHandle? =
  shipScope.ships.value.values.firstOrNull { it.state.workspaceId == workspaceId.id }?.handle

/** The running supervisor ship, launched from [descriptor] when there is none. */
suspend fun ShipScope.supervisorShip(descriptor: ShipDescriptor): Ship =
  (ships.value.values.firstOrNull { it.shipType == SupervisorShipParams.type }?.handle
   ?: launchShip(descriptor, SupervisorShipParams.type, ShipParams(JsonObject(emptyMap())), TransientShipParameters.empty())).await()

/** Focuses the recent ship when it runs, else launches it again under its id. */
suspend fun recoverShip(
  shipScope: ShipScope,
  shipId: ShipId,
  info: RecentShipInfo,
  tsp: TransientShipParameters,
  supervisorShipType: ShipType,
  defaultShipDescriptor: ShipDescriptor,
) {
  shipScope.ships.value[shipId]?.let { return focus(it.handle) }
  shipScope.launchShip(info.shipBundleDescriptor ?: defaultShipDescriptor, info.shipType, info.shipParams, tsp, shipId).await()
}

/** Focuses the running workspace that has all the requested files as roots, else launches one for them. */
suspend fun processOpenLocalWorkspaceRequest(
  shipScope: ShipScope,
  recentShips: RecentShips,
  dockPaths: DockPaths,
  params: LocalWorkspaceParams,
  tsp: TransientShipParameters,
  defaultShipDescriptor: ShipDescriptor,
  focusTimestamps: Map<ShipId, Long>,
  defaultShipType: ShipType,
  supervisorShipType: ShipType,
) {
  val base = Path.of(params.pwd ?: "")
  val files = params.files.map { base.resolve(it).toAbsolutePath().normalize().toString() }
  val running = shipScope.ships.value.entries
    .filter { (_, info) -> files.isNotEmpty() && info.state.roots.containsAll(files) }
    .maxByOrNull { (id, _) -> focusTimestamps[id] ?: 0L }
  if (running != null) {
    return focus(running.value.handle)
  }
  shipScope.launchShip(defaultShipDescriptor, defaultShipType, LocalWorkspaceParams.serializer(), params.copy(files = files), tsp).await()
}

/** Asks the lobby for the descriptor of the ship that joins [session]; null until the lobby has one. */
suspend fun shipDescriptorFromLobby(httpClient: HttpClientApi, session: JWKThumbprint, lobby: LobbyAddress): ShipDescriptor? {
  val response = httpClient.httpClient().get("${lobby.url.trimEnd('/')}/sessions/${session.value}/shipDescriptor")
  return when (response.status) {
    HttpStatusCode.OK -> defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), response.bodyAsText())
    else -> null
  }
}
