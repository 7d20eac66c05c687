/*
 * Loads a ship's code into module layers and runs a caller's block with that ship's launcher.
 * Inside a traced scope, withShipLauncher has loadShipBundle resolve the descriptor's layers, load
 * their modules in dependency order alongside the API layer, and pack them into a ShipBundle. The
 * bundle's combined layer must then supply exactly one ShipLauncherProvider, whose
 * withShipLauncher runs the body in the ship coroutine context. Dock-side layers come from a
 * loader that the coroutine context has to carry.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.bundles.sortByInternalDependencies
import fleet.codecache.loadPluginModules
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipLayer
import fleet.dock.api.ShipLayerSelector
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.toLayerSelector
import fleet.dock.connectors.toShipLayerSelector
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.runtime.currentSpan
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

private object ShipCodeLoading {
  val logger: KLogger = KLoggers.logger(ShipCodeLoading::class)
}

/**
 * Delegates to the JVM implementation, which requires every layer to be a JvmFleetModuleLayer.
 */
fun prepareShipModuleLayersForLoading(layers: List<FleetModuleLayer>) {
  prepareShipModuleLayersForLoadingJvm(layers)
}

suspend fun withShipLauncher(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: FleetModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipDescriptor: ShipDescriptor,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
): Unit {
  ShipCodeLoading.logger.info { "\uD83D\uDEA2\uD83D\uDEA2\uD83D\uDEA2 Loading ship code for version ${shipDescriptor.version.version} \uD83D\uDEA2\uD83D\uDEA2\uD83D\uDEA2" }
  spannedScope("CodeLoading.withShipLauncher") {
    val shipBundle = loadShipBundle(coordinatesResolution, apiModuleLayer,selectors, shipDescriptor, moduleLayerLoader)
    shipLauncherProvider(shipBundle).let { shipLauncherProvider ->
      withContext(shipCoroutineContext) {
        // Only the launcher call switches to shipCoroutineContext; the current span goes along
        // under the key root.span.
        shipLauncherProvider.withShipLauncher(shipBundle, moduleLayerLoader, mapOf("root.span" to currentSpan), body)
      }
    }
  }
}

private fun shipLauncherProvider(shipBundle: ShipBundle): ShipLauncherProvider =
  span("load ship launcher provider") {
    // single() demands exactly one provider in the bundle's layer; finding none or several throws.
    shipBundle.moduleLayer.findServices(ShipLauncherProvider::class, ShipCodeLoading::class).single()
  }

private suspend fun loadShipBundle(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: FleetModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipBundleDescriptor: ShipDescriptor,
  moduleLayerLoader: FleetModuleLayerLoader,
): ShipBundle = spannedScope("loadShipCode") {
  // Converted once and reused for both resolution and the dependency-sorted load order.
  val layerSelectors = selectors.map(::toLayerSelector).toSet()
  val resolvedLayers = spannedScope("resolving ship layers") {
    resolveShipLayers(coordinatesResolution, shipBundleDescriptor, layerSelectors)
  }
  // The loader is read from the coroutine context and may be absent; the requireNotNull inside
  // loadDockModuleLayer fails, naming the ship, only when loadPluginModules calls it.
  val dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)? =
    coroutineContext[dockModuleLayerLoaderKey]?.value as ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?
  val loadDockModuleLayer: (Set<FleetModuleInfo>) -> FleetModuleLayer = { modulePath ->
    requireNotNull(dockModuleLayerLoader) { "Ship ${shipBundleDescriptor.name} is incompatible with this Dock, Please update Fleet" }
    dockModuleLayerLoader.invoke(shipBundleDescriptor.name, modulePath)
  }
  val layers = spannedScope("loadShipModules") {
    // Loads the resolved layers in the order from sortByInternalDependencies, with apiModuleLayer
    // as the single entry in the layer list.
    loadPluginModules(moduleLayerLoader, resolvedLayers, sortByInternalDependencies(layerSelectors), emptyMap(), listOf(apiModuleLayer), loadDockModuleLayer)
  }
  val allLayers = layers.values.map { it.layer }
  // Modules are opened and exported before the combined module layer is built from them.
  prepareShipModuleLayersForLoading(allLayers)
  spannedScope("shipBundle") {
    // The combined layer spans all loaded layers; each barrel keeps its modules and layer but
    // finds no services and has no configuration.
    ShipBundle(moduleLayer = moduleLayerLoader.moduleLayer(allLayers, emptySet()),
               barrels = layers.mapKeys { (selector) -> selector.toShipLayerSelector() }.mapValues { (_, loadedLayer) ->
                 ShipLayer(loadedLayer.modules, loadedLayer.layer, findService = { null }, configuration = emptyMap())
               },
               descriptor = shipBundleDescriptor,
               moduleInfoMetaData = shipBundleDescriptor.meta.toMap())
  }
}
