/*
 * Answers any call that carries one or more Origin headers with 403 Forbidden.
 */
package fleet.dock.impl

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PluginBuilder
import io.ktor.server.response.respond

internal object CrossOriginPluginConfig : (PluginBuilder<Unit>) -> Unit {
  override fun invoke(builder: PluginBuilder<Unit>) {
    // Runs for each call; a missing or empty Origin list leaves the call untouched.
    builder.onCall { call ->
      if (!call.request.headers.getAll(HttpHeaders.Origin).isNullOrEmpty())
        call.respond(HttpStatusCode.Forbidden)
    }
  }
}
