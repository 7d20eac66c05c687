package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerSelector
import fleet.dock.api.ShipDescriptor
import fleet.modules.api.FleetModuleInfo

/**
 * The modules of each selected layer: the descriptor's coordinates of that layer, each resolved
 * through coordinatesResolution. A selected layer the descriptor lacks fails the loading.
 */
internal fun resolveShipLayers(
  coordinatesResolution: CoordinatesResolution,
  shipBundleDescriptor: ShipDescriptor,
  layerSelectors: Set<LayerSelector>,
): Map<LayerSelector, Set<FleetModuleInfo>> =
  layerSelectors.associateWith { layerSelector ->
    val coordinates = requireNotNull(shipBundleDescriptor.layers[layerSelector.selector]) {
      "Ship ${shipBundleDescriptor.name} has no layer ${layerSelector.selector}"
    }
    coordinates.map(coordinatesResolution::resolve).toSet()
  }
