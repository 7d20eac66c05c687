// Stand-in for fleet.dock.api: the scope that launches ships, and the recent ships it remembers.
package fleet.dock.api

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

interface ShipScope {
  val ships: StateFlow<Map<ShipId, RunningShipInfo>>

  fun launchShip(
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    tsp: TransientShipParameters,
    shipId: ShipId = ShipId(UUID.randomUUID().toString()),
  ): ShipHandle
}

@Serializable
data class RecentShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val shipState: ShipState,
  val shipBundleDescriptor: ShipDescriptor?,
  val meta: Map<String, String>,
)

interface RecentShips {
  val state: StateFlow<Map<ShipId, RecentShipInfo>>
  fun update(shipId: ShipId, mutation: (RecentShipInfo) -> RecentShipInfo?)
}
