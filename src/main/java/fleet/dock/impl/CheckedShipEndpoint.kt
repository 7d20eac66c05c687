/*
 * Serves a ship's endpoint as JSON, but only to requests whose CSRF header carries the expected
 * token; any other request gets 403 Forbidden.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.net.containsHeaderValue
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.checkedShipEndpoint(csrfToken: String, shipScope: ShipScope) {
  // The token check runs before the ship lookup, so a request without a matching header gets no
  // ship data back.
  if (!containsHeaderValue(call.request, fleetCSRFTokenHeaderName, csrfToken)) {
    return call.respond(HttpStatusCode.Forbidden)
  }
  getShip(shipScope)?.let { (_, shipDescription) ->
    return call.respondText(defaultJson.encodeToString(ShipEndpoint.serializer(), shipEndpoint(shipDescription.state.value)),
                            ContentType.Application.Json)
  }
}
