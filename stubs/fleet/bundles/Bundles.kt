// Stand-in for fleet.bundles: layer selectors, their order, and how module coordinates resolve to modules.
package fleet.bundles

import fleet.modules.api.FleetModuleInfo

data class LayerSelector(val selector: String)

interface CoordinatesResolution {
  /** The module named by [coordinates]; fails when it cannot be had. */
  fun resolve(coordinates: String): FleetModuleInfo
}

/** A layer "a.b" depends on the layer "a": each selector comes after the selectors it depends on. */
fun sortByInternalDependencies(selectors: Set<LayerSelector>): List<LayerSelector> =
  selectors.sortedBy { selector -> selector.selector.count { it == '.' } }
