/*
 * Shuts down the scope's ship through its handle, then confirms in plain text after shutdown
 * returns.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.shutdownShipRoute(shipScope: ShipScope) {
  val (_, shipDescription) = getShipInfo(shipScope) ?: return
  shipDescription.handle.shutdown()

  call.respondText("Ship shutdown successfully")
}
