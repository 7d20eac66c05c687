// Stand-in for fleet.dock.connectors: the ship types the dock knows and the params they are launched with.
package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.rpc.relay.LobbyAddress
import kotlinx.serialization.Serializable

@Serializable
data class LocalWorkspaceParams(
  val workspaceId: String? = null,
  val files: List<String> = emptyList(),
  val pwd: String? = null,
  val projectName: String? = null,
  val workspaceName: String? = null,
) {
  enum class ShipStartReason { Protocol }

  companion object {
    val type = ShipType("workspace.local")
  }
}

@Serializable
sealed class WorkspaceServerParams {
  @Serializable
  data class WorkspaceArgs(val host: String?, val port: Int?, val args: List<String>) : WorkspaceServerParams()

  companion object {
    val type = ShipType("workspace.server")
  }
}

@Serializable
sealed class ConnectToRemoteWorkspace {
  @Serializable
  data class Lobby(val lobby: LobbyAddress, val session: String, val workspaceId: String, val trace: Boolean) : ConnectToRemoteWorkspace()

  companion object {
    val type = ShipType("workspace.remote")
  }
}

object SupervisorShipParams {
  val type = ShipType("supervisor")
}

object Air {
  val shipType = ShipType("air")
  val supervisorShipType = ShipType("air.supervisor")
}

@Serializable
enum class PostInstallationType { Required, Optional }

fun TransientShipParameters.Companion.empty(): TransientShipParameters = TransientShipParameters(emptyMap())

fun withStartReason(tsp: TransientShipParameters, reason: LocalWorkspaceParams.ShipStartReason): TransientShipParameters =
  TransientShipParameters(tsp.values + ("startReason" to reason))
