/*
 * Answers a ship-info request with the ship's bundle descriptor as JSON, or with 404 Not Found
 * when getShipInfo finds no ship for the scope.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.shipInfoRoute(shipScope: ShipScope) {
  val shipDescription = getShipInfo(shipScope)
  if (shipDescription == null) {
    call.respond(HttpStatusCode.NotFound)
  }
  else {
    val (_, ship) = shipDescription
    val shipPluginDescriptor = ship.shipBundleDescriptor

    // The descriptor is encoded with ShipPluginDescriptorSerializer and sent as an
    // application/json body.
    call.respondText(contentType = ContentType.Application.Json) {
      defaultJson.encodeToString(ShipPluginDescriptorSerializer(), shipPluginDescriptor)
    }
  }
}
