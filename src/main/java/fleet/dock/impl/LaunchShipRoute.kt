/*
 * Handles a ship launch request. It reads the body as text, decodes it, and looks up its ship id
 * among the scope's current ships. An existing ship with a handle gets a 409 carrying its state,
 * or a 500 if waiting on it fails. Otherwise a new ship is launched with empty transient
 * parameters and its endpoint is returned as JSON.
 */
package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ShipStateSerializable
import fleet.dock.connectors.empty
import fleet.util.async.catching
import fleet.util.serialization.defaultJson

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal suspend fun RoutingContext.launchShipRoute(shipScope: ShipScope) {
  // A missing charset falls back to UTF-8, and a malformed Content-Type header becomes a 400
  // rather than an internal error.
  val charset = try {
    call.request.contentCharset() ?: Charsets.UTF_8
  }
  catch (cause: BadContentTypeFormatException) {
    throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
  }
  // A null body is reported as a failure to convert the content to ByteReadChannel.
  val channel = call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
  // The whole body is buffered and decoded with the charset chosen above before any parsing.
  val json = channel.readRemaining().readText(charset)

  // Answer a malformed body with 400, then rethrow the parse failure
  val parsed = catching { decodeLaunchShipRequest(json) }
  parsed.exceptionOrNull()?.let { e ->
    call.respondText(e.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
  }

  val launchShipRequest = parsed.getOrThrow()

  // Looks the id up in the ships map's current value, so changes made after this read are not seen
  // here.
  val info = shipScope.ships.value[ShipId(launchShipRequest.shipId)]

  // An entry whose handle is null falls through to the launch path below, the same as an unknown
  // id.
  info?.handle?.let { existingShipHandle ->
    // Ship exists
    catching {
      awaitShip(existingShipHandle)
    }.onSuccess { ship ->
      call.respondText(
        contentType = ContentType.Application.Json,
        status = HttpStatusCode.Conflict
      ) { serializeAndEncode(shipStateSerializable(ship.state.value)) }
    }.onFailure { t ->
      call.respondText(
        contentType = ContentType.Application.Json,
        status = HttpStatusCode.InternalServerError
      ) { encodeThrowableHolder(t) }
    }
    // Returning here keeps a second ship from being launched under an id that already has a
    // handle.
    return
  }

  // Launch a new ship
  val handle = shipScope.launchShip(
    descriptor = launchShipRequest.descriptor,
    shipType = ShipType(launchShipRequest.shipType),
    shipParams = ShipParams(launchShipRequest.shipParams),
    tsp = TransientShipParameters.empty(),
    shipId = ShipId(launchShipRequest.shipId),
  )

  // Success answers with the default status and the started ship's endpoint as JSON.
  catching {
    awaitHandleShip(handle)
  }.onSuccess { startedShip ->
    call.respondText(ContentType.Application.Json) { encodeShipEndpoint(startedShip) }
  }.onFailure { t ->
    call.respondText(
      contentType = ContentType.Application.Json,
      status = HttpStatusCode.InternalServerError
    ) { encodeThrowableHolderAgain(t) }
  }
}

private fun serializeAndEncode(shipState: ShipStateSerializable): String =
  defaultJson.encodeToString(ShipStateSerializable.serializer(), shipState)
