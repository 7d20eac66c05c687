/*
 * Writes the scope's current ships to the response as JSON, built by writeShipsBlock and keyed by
 * each ship id's id.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.RunningShipInfoSerializable
import io.ktor.http.ContentType
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondWithShips(shipScope: ShipScope) {
  // A ship whose handle has not completed is not awaited, and its state is written as null.
  call.respondTextWriter(
    contentType = ContentType.Application.Json,
    status = null,
    writeShipsBlock(
      shipScope.ships.value.mapKeys { (shipId, _) ->
        shipId.id
      }.mapValues { (shipId, info) ->
        RunningShipInfoSerializable(shipId,
                                    info.shipType.type,
                                    info.shipParams.config,
                                    info.handle.shipIfCompleted()?.state?.value?.let(::shipStateSerializable))
      }
    )
  )
}
