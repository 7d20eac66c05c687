// Stand-in for fleet.rpc.relay: the address of a lobby server, which hands out the ship descriptors of sessions.
package fleet.rpc.relay

import fleet.preferences.fleetProperty
import kotlinx.serialization.Serializable

@Serializable
data class LobbyAddress(val url: String)

/** No lobby is reachable here: the fleet.lobby.url property points at one. */
val productionLobbyAddress: LobbyAddress get() = LobbyAddress(fleetProperty("fleet.lobby.url") ?: "http://localhost:0")
