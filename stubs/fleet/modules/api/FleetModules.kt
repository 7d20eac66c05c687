// Stand-in for fleet.modules.api: modules on disk, the layers that hold their code, and the loader that makes layers.
package fleet.modules.api

import java.nio.file.Path
import kotlin.reflect.KClass

/** A module of code: its coordinates and the folder holding it. */
data class FleetModuleInfo(val coordinates: String, val path: Path)

interface FleetModuleLayer {
  /** The providers of [serviceClass] that this layer's code registers, or its parents' code. */
  fun <T : Any> findServices(serviceClass: KClass<T>, requestor: KClass<*>): List<T>
}

interface FleetModuleLayerLoader {
  /** A new layer holding [modules], whose parents are [layers]. */
  fun moduleLayer(layers: List<FleetModuleLayer>, modules: Set<FleetModuleInfo>): FleetModuleLayer
}
