/*
 * Opens and exports selected JDK packages to named Fleet modules inside each ship layer, all under
 * one traced span.
 */
package fleet.dock.impl

import fleet.modules.api.FleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.reporting.shared.tracing.span
import fleet.util.modules.JavaModules
import fleet.util.multiplatform.Actual

@Actual("prepareShipModuleLayersForLoading")
fun prepareShipModuleLayersForLoadingJvm(layers: List<FleetModuleLayer>) {
  span("openAndExportModules") {
    for (moduleLayer in layers) {
      // Each layer must be a JvmFleetModuleLayer; any other kind makes this cast throw
      // ClassCastException.
      moduleLayer as JvmFleetModuleLayer
      // The same five options apply to every layer.
      JavaModules.openAndExportModules(
        moduleLayer.layer,
        listOf(
          "--add-opens=java.base/java.lang=util.zip.squashed",
          "--add-opens=java.base/java.util=fleet.modules.jvm",
          "--add-opens=java.base/jdk.internal.module=fleet.codecache",
          "--add-exports=java.desktop/sun.font=fleet.noria.awt",
          "--add-exports=java.desktop/sun.awt=fleet.noria.awt"
        )
      )
    }
  }
}
