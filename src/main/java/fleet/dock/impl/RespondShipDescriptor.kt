/*
 * Responds to a routing call with the local default ship descriptor, encoded as JSON through the
 * shared defaultJson instance and the plugin descriptor serializer.
 */
package fleet.dock.impl

import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.runInterruptible

suspend fun RoutingContext.respondShipDescriptor(localShipDescriptor: LocalShipDescriptor) {
  val shipDescriptor = localShipDescriptor.getDefaultShipDescriptor()
  call.respondTextWriter(contentType = ContentType.Application.Json) {
    // Encoding and writing run interruptibly, so cancelling the call interrupts the blocking
    // append.
    runInterruptible {
      append(defaultJson.encodeToString(ShipPluginDescriptorSerializer(), shipDescriptor))
    }
  }
}
