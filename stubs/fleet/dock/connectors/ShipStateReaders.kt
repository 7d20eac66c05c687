// Stand-in for fleet.dock.connectors: readers of a ship's state, and the serializable forms the HTTP API answers with.
package fleet.dock.connectors

import fleet.dock.api.ShipState
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private fun ShipState.string(key: String): String? = values[key]?.jsonPrimitive?.contentOrNull

val ShipState.name: String? get() = string("name")
val ShipState.creationTime: Long? get() = values["creationTime"]?.jsonPrimitive?.longOrNull
val ShipState.lastLoadedTime: Long? get() = values["lastLoadedTime"]?.jsonPrimitive?.longOrNull
val ShipState.isPersistent: Boolean get() = values["persistent"]?.jsonPrimitive?.booleanOrNull ?: false
val ShipState.workspaceId: String? get() = string("workspaceId")
val ShipState.workspaceHost: String? get() = string("workspaceHost")
val ShipState.workspacePort: Int? get() = values["workspacePort"]?.jsonPrimitive?.intOrNull
val ShipState.workspaceSecret: String? get() = string("workspaceSecret")
val ShipState.roots: List<String> get() = values["roots"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/** Set on the state of a ship that a supervisor runs for another. */
fun ShipState.getSupervisedShipParams(): JsonElement? = values["supervisedShipParams"]

@Serializable
data class ShipStateSerializable(
  val name: String?,
  val creationTime: Long?,
  val lastLoadedTime: Long?,
  val isPersistent: Boolean,
  val workspaceId: String?,
  val workspaceHost: String?,
  val workspacePort: Int?,
  val roots: List<String>,
)

@Serializable
data class RunningShipInfoSerializable(
  val shipId: String,
  val shipType: String,
  val shipParams: JsonElement,
  val state: ShipStateSerializable?,
)
