/*
 * Opens files in a ship by reading the body as a JSON list of paths, wrapping it in
 * LocalWorkspaceParams and sending it as the "openFiles" action. The action's reply, or a fixed
 * success text when it is null, becomes the response, and failures become a 500.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.util.async.catching
import fleet.util.serialization.defaultJson

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.core.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.isActive

internal suspend fun RoutingContext.openFilesRoute(shipScope: ShipScope) {
  // Returns early when getShip yields null, and nothing more is sent from here.
  val (shipId, ship) = getShip(shipScope) ?: return

  // Falls back to UTF-8 when no charset is given, while a malformed Content-Type becomes a 400.
  val charset = try {
    call.request.contentCharset() ?: Charsets.UTF_8
  } catch (cause: BadContentTypeFormatException) {
    throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
  }
  val json = call.receive<ByteReadChannel>().readRemaining().readText(charset = charset)
  val files = catching {
    defaultJson.decodeFromString<List<String>>(json)
  }.onFailure {
    call.respondText(text = it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
  }.getOrThrow()
  val localWorkspaceParams = LocalWorkspaceParams(
    files = files
  )
  val openLocalWorkspaceJson = defaultJson.encodeToString(LocalWorkspaceParams.serializer(), localWorkspaceParams)
  val result = ship.perform("openFiles", mapOf("request" to openLocalWorkspaceJson)).runCatching { await() }
  result.onSuccess {
    call.respondText(
      text = it ?: "Successfully performed action in ship ${shipId.id}"
    )
  }.onFailure { error ->
    if (error is CancellationException && !call.isActive) {
      return@onFailure
    }
    val message = error.message?.let { " with reason: $it" } ?: ""

    call.respondText(
      "Failed to perform action in ship ${shipId.id}$message",
      status = HttpStatusCode.InternalServerError)
  }
}
