package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.connectors.getRequiredDockApiVersion
import fleet.reporting.shared.tracing.spannedScope

internal suspend fun checkShipCompatibility(
  shipId: ShipId,
  descriptor: ShipDescriptor,
  dockApiVersion: String
) {
  spannedScope("checkShipCompatibility") {
    // A descriptor that names no required version is accepted without checking.
    val requiredDockApiVersion = descriptor.getRequiredDockApiVersion() ?: return@spannedScope
    // Versions must match exactly as strings; no range or ordering applies.
    if (dockApiVersion != requiredDockApiVersion) {
      val reporter =
        coroutineContext[ShipCompatibilityHandler]
      // The handler is optional; the exception below is thrown whether or not one is installed.
      reporter?.handleIncompatibleShipDescriptor(shipId, descriptor, dockApiVersion)
      throw IncompatibleShipException(
        "Incompatible ship version. Current: $dockApiVersion. Required: $requiredDockApiVersion"
      )
    }
  }
}
