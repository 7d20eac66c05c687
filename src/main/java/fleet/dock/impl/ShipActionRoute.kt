/*
 * Relays a text message from an HTTP request to a ship as an error notification. The ship is
 * looked up from the scope, and the body is read in the request's charset and decoded as a JSON
 * string. The string is wrapped in a ThrowableHolder and passed to the ship's showNotification
 * action, and the awaited result becomes the response.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.util.ThrowableHolder
import fleet.util.async.catching
import fleet.util.serialization.defaultJson
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.serialization.builtins.serializer
import kotlin.reflect.typeOf

suspend fun RoutingContext.performShipAction(shipScope: ShipScope) {
  val (shipId, ship) = getShip(shipScope) ?: return
  
  val charset =
    try {
      // A Content-Type without a charset is read as UTF-8, and an unparsable header becomes a 400
      // through BadRequestException.
      call.request.contentCharset() ?: Charsets.UTF_8
    } catch (cause: BadContentTypeFormatException) {
      throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
    }
  val content = call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
  val args = content.readRemaining().readText(charset)

  val decodeResult = catching {
    // The body must be a JSON string literal: "hi" with quotes decodes to hi, while bare hi fails.
    defaultJson.decodeFromString(String.serializer(), args)
  }
  // Malformed body: answer with 400, then rethrow the decoding failure
  val message = decodeResult.onFailure {
    call.respondText(it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
  }.getOrThrow()

  // The received message is forwarded to the ship as an error notification
  val notificationJson = defaultJson.encodeToString(
    ThrowableHolder.serializer(),
    ThrowableHolder(
      message,
      "DockHttpApi",
      null,
      null,
      emptyList()
    )
  )
  val shipResult = ship.perform("showNotification", mapOf("error" to notificationJson))
  val result = runCatching {
    shipResult.await()
  }
  result.onSuccess {
    // A null result from the ship falls back to a fixed success text naming the ship id.
    call.respondText(it ?: "Successfully performed action in ship ${shipId.id}")
  }.onFailure { throwable ->
    if (throwable is CancellationException && !call.isActive) return@onFailure
    
    // Cancellation is not answered once the call is inactive; otherwise a failure without a
    // message leaves an empty suffix, so the 500 text ends at the ship id.
    val cause = throwable.message?.let { " with reason: $it" } ?: ""
    call.respondText("Failed to perform action in ship ${shipId.id}$cause", status = HttpStatusCode.InternalServerError)
  }
}
