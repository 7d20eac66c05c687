// Stand-in for fleet.dock.connectors: the dock API's layer selectors as the code loader's, and the context key of the dock's module-layer loader.
package fleet.dock.connectors

import fleet.bundles.LayerSelector
import fleet.dock.api.DockContextElement
import fleet.dock.api.ShipLayerSelector

fun toLayerSelector(selector: ShipLayerSelector): LayerSelector = LayerSelector(selector.selector)

fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(selector)

/** Holds a `(owner: Any, modules: Set<FleetModuleInfo>) -> FleetModuleLayer` that loads modules into the dock's layer. */
val dockModuleLayerLoaderKey: DockContextElement.Key<Any> = DockContextElement.Key("DockModuleLayerLoader")
