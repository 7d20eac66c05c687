// Stand-in for fleet.codecache: resolves module coordinates from the local code-cache folders (nothing downloads here) and loads plugin layers.
package fleet.codecache

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerSelector
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import io.ktor.client.HttpClient
import kotlinx.coroutines.Deferred
import java.nio.file.Path
import kotlin.io.path.isDirectory

data class CodeCachePath(val path: Path, val writable: Boolean)

data class CodeCacheParams(val machineId: Deferred<String>?, val dockVersion: String?)

fun codeCacheParams(machineId: Deferred<String>?, dockVersion: String?): CodeCacheParams = CodeCacheParams(machineId, dockVersion)

/** A module is the folder named by its coordinates in the first code-cache folder that has it. */
class CodeCache(
  val getHttpClient: suspend () -> HttpClient,
  val codeCachePaths: List<CodeCachePath>,
  val codeCacheParams: () -> CodeCacheParams,
) : CoordinatesResolution {
  override fun resolve(coordinates: String): FleetModuleInfo =
    codeCachePaths.map { it.path.resolve(coordinates) }.firstOrNull { it.isDirectory() }?.let { FleetModuleInfo(coordinates, it) }
    ?: error("Module $coordinates is not in the code cache ${codeCachePaths.map { it.path }}")
}

class LoadedLayer(val modules: Set<FleetModuleInfo>, val layer: FleetModuleLayer)

/**
 * Loads one layer per selector, in [order]; each layer's parents are [parentLayers] and the layers loaded before it.
 * [additionalModules] join the resolved modules of their layer. No module here asks for the dock's own layer, so
 * [loadDockModuleLayer] is not called.
 */
fun loadPluginModules(
  moduleLayerLoader: FleetModuleLayerLoader,
  resolvedLayers: Map<LayerSelector, Set<FleetModuleInfo>>,
  order: List<LayerSelector>,
  additionalModules: Map<LayerSelector, Set<FleetModuleInfo>>,
  parentLayers: List<FleetModuleLayer>,
  loadDockModuleLayer: (Set<FleetModuleInfo>) -> FleetModuleLayer,
): Map<LayerSelector, LoadedLayer> =
  order.fold(LinkedHashMap()) { loaded, selector ->
    val modules = resolvedLayers[selector].orEmpty() + additionalModules[selector].orEmpty()
    loaded[selector] = LoadedLayer(modules, moduleLayerLoader.moduleLayer(parentLayers + loaded.values.map { it.layer }, modules))
    loaded
  }
