// Stand-in for fleet.dock.api: the ship types the dock hands between its parts.
package fleet.dock.api

import fleet.util.UID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class ShipId(val id: String)

@Serializable
data class ShipType(val type: String)

@Serializable
data class ShipParams(val config: JsonElement)

/** What a ship tells of itself; the readers in fleet.dock.connectors name its keys. */
@Serializable
data class ShipState(val values: JsonObject)

@Serializable
data class ShipVersion(val version: String)

/** A ship's code: the module coordinates of each of its layers, by layer selector. */
@Serializable
data class ShipDescriptor(
  val name: String,
  val version: ShipVersion,
  val layers: Map<String, List<String>> = emptyMap(),
  val meta: Map<String, String> = emptyMap(),
)

interface Ship {
  val state: StateFlow<ShipState>
  fun perform(command: String, params: Map<String, String> = emptyMap()): Deferred<String?>
  fun handleUri(component: String, path: String, parameters: Map<String, String>): Deferred<String?>
}

sealed interface ShipProgress {
  data object PreLaunch : ShipProgress
  data object Launched : ShipProgress
  data object Verifying : ShipProgress
  data object Running : ShipProgress
}

interface ShipHandle {
  val progress: StateFlow<ShipProgress>
  suspend fun await(): Ship
  fun shipIfCompleted(): Ship?
  suspend fun shutdown()
  fun setGroup(groupId: UID?)
}

data class RunningShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val additionalParams: Map<String, Any?>,
  val shipBundleDescriptor: ShipDescriptor,
  val handle: ShipHandle,
  val exports: Map<String, Any?>,
) {
  /** The state of the started ship; empty until it has started. */
  val state: ShipState get() = handle.shipIfCompleted()?.state?.value ?: ShipState(JsonObject(emptyMap()))
}

class TransientShipParameters(val values: Map<String, Any?>) {
  companion object
}
