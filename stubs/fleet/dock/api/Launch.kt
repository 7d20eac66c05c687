// Stand-in for fleet.dock.api: how a ship's code is loaded and launched.
package fleet.dock.api

import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.util.async.Resource
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass

data class ShipLayerSelector(val selector: String)

class ShipLayer(
  val modules: Set<FleetModuleInfo>,
  val layer: FleetModuleLayer,
  val findService: (KClass<*>) -> Any?,
  val configuration: Map<String, String>,
)

class ShipBundle(
  val moduleLayer: FleetModuleLayer,
  val barrels: Map<ShipLayerSelector, ShipLayer>,
  val descriptor: ShipDescriptor,
  val moduleInfoMetaData: Map<String, String>,
)

interface ShipLauncher {
  fun launch(shipId: ShipId, shipType: ShipType, shipParams: ShipParams, additionalParams: Map<String, Any?>): Resource<Ship>
}

/** Found as a service in a ship's code. */
interface ShipLauncherProvider {
  suspend fun withShipLauncher(
    shipBundle: ShipBundle,
    moduleLayerLoader: FleetModuleLayerLoader,
    params: Map<String, Any?>,
    body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  )
}
