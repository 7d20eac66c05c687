/*
 * Wraps stopping an embedded CIO server as a no-argument function.
 */
package fleet.dock.impl

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer

internal class StopServerAction(private val server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>) : () -> Unit {
  override fun invoke() {
    // No grace period, and at most 300 ms for shutdown.
    server.stop(0, 300)
  }
}
