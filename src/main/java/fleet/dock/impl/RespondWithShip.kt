/*
 * Answers with the JSON-encoded current state of the ship that getShip finds in the scope.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.ShipStateSerializable
import fleet.util.serialization.defaultJson

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondWithShip(shipScope: ShipScope) {
  // When getShip yields null, nothing is sent from here, and only the second component of the pair
  // is used.
  val (_, ship) = getShip(shipScope) ?: return
  call.respondText(contentType = ContentType.Application.Json) { defaultJson.encodeToString(ShipStateSerializable.serializer(), shipStateSerializable(ship.state.value)) }
}
