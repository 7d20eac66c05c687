package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * Represents a workspace endpoint the ship can connect to.
 *
 * @param workspaceHost Host of the workspace.
 * @param workspacePort Port of the workspace.
 * @param workspaceSecret Optional secret for connecting to the workspace.
 */
@Serializable
data class ShipEndpoint(
  val workspaceHost: String,
  val workspacePort: Int,
  val workspaceSecret: String?
)
