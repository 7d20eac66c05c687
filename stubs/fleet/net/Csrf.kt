// Stand-in for fleet.net's CSRF helpers: a header check for unsafe requests, and random tokens.
package fleet.net

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.httpMethod
import java.security.SecureRandom
import java.util.Base64

/** Unsafe: any method other than GET, HEAD and OPTIONS. */
fun ApplicationRequest.isUnsafe(): Boolean =
  httpMethod != HttpMethod.Get && httpMethod != HttpMethod.Head && httpMethod != HttpMethod.Options

fun containsHeaderValue(request: ApplicationRequest, name: String, value: String): Boolean =
  request.headers.getAll(name)?.contains(value) == true

/** Unsafe requests whose [headerName] header is not [token] go to [failureHandler]; a handled call skips the routes. */
fun checkCsrfHeaderPlugin(
  headerName: String,
  token: String,
  pluginName: String,
  failureHandler: suspend (ApplicationCall) -> Unit,
): ApplicationPlugin<Unit> = createApplicationPlugin(pluginName) {
  onCall { call ->
    if (call.request.isUnsafe() && !containsHeaderValue(call.request, headerName, token)) {
      failureHandler(call)
    }
  }
}

/** 32 random bytes, URL-safe base64. */
fun generateSecret(): String =
  Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
