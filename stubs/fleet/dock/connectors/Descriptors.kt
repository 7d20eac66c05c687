// Stand-in for fleet.dock.connectors: ship descriptors, the dock's default one, and the requests of the HTTP API.
package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.readText

class ShipPluginDescriptorSerializer : KSerializer<ShipDescriptor> by ShipDescriptor.serializer()

/** The dock's own ship, and the default descriptor read from [descriptorPath]. */
class LocalShipDescriptor(val shipId: ShipId, private val descriptorPath: Path) {
  suspend fun getDefaultShipDescriptor(): ShipDescriptor = runInterruptible(Dispatchers.IO) {
    defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), descriptorPath.readText())
  }
}

/** The dock API version a ship's code needs, from its meta; null when it names none. */
fun ShipDescriptor.getRequiredDockApiVersion(): String? = meta["requiredDockApiVersion"]

/** A descriptor whose meta gives an expiration instant in the past. */
fun ShipDescriptor.isExpired(): Boolean = meta["expirationDate"]?.let { Instant.parse(it) < Instant.now() } ?: false

@Serializable
data class LaunchShipRequest(val shipId: String, val shipType: String, val shipParams: JsonElement, val descriptor: ShipDescriptor)

@Serializable
data class PerformRequest(val command: String, val params: Map<String, String> = emptyMap())
