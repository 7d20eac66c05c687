/*
 * Asks the ship found by getShip to perform its focus action and answers the HTTP call with the
 * result text, a default success message, or a 500 carrying the failure's message.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

suspend fun RoutingContext.focusShip(shipScope: ShipScope) {
  // A null from getShip ends the handler here, sending nothing further.
  val (shipId, ship) = getShip(shipScope) ?: return
  runCatching {
    ship.perform("focus").await()
  }.fold(
    onSuccess = { result ->
      call.respondText(result ?: "Successfully performed action in ship ${shipId.id}")
    },
    onFailure = { e ->
      // a cancellation of the call itself needs no response
      if (e is CancellationException && !call.isActive) {
        return
      }
      call.respondText(
        status = HttpStatusCode.InternalServerError,
        text = "Failed to perform action in ship ${shipId.id}${e.message?.let { " with reason: $it" }.orEmpty()}",
      )
    },
  )
}
