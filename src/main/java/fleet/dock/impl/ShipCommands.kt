package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalShipDescriptor
import kotlinx.coroutines.Deferred

// The commands that the /fleet/ships/{id}/... routes send to a ship.
internal fun Ship.open(): Deferred<String?> = perform("open")
internal fun Ship.launch(): Deferred<String?> = perform("launch")
internal fun Ship.openCloudDev(): Deferred<String?> = perform("openCloudDev")
internal fun Ship.launchCloudDev(): Deferred<String?> = perform("launchCloudDev")
internal fun Ship.openRls(): Deferred<String?> = perform("openRls")
internal fun Ship.launchRls(): Deferred<String?> = perform("launchRls")
internal fun Ship.openUserland(): Deferred<String?> = perform("openUserland")
internal fun Ship.launchUserland(): Deferred<String?> = perform("launchUserland")

/** Marks the dock's own ship among the recent ships, once it is there. */
internal fun RecentShips.addLocalShip(localShipDescriptor: LocalShipDescriptor) {
  if (localShipDescriptor.shipId in state.value) {
    update(localShipDescriptor.shipId) { it.copy(meta = it.meta + ("local" to "true")) }
  }
}

/** A running ship keeps its entry. */
internal fun RecentShips.removeRecentShip(shipId: ShipId) = update(shipId) { null }

internal fun RecentShips.pinShip(shipId: ShipId) = update(shipId) { it.copy(meta = it.meta + ("pinned" to "true")) }
