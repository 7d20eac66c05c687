/*
 * Rejects a ship whose descriptor names a dock API version other than the running dock's, first
 * notifying an optional handler found in the coroutine context.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.connectors.getRequiredDockApiVersion
import fleet.reporting.shared.tracing.spannedScope
import kotlin.coroutines.CoroutineContext

internal suspend fun checkShipCompatibility(
  shipId: ShipId,
  descriptor: ShipDescriptor,
  dockApiVersion: String
) {
  spannedScope("checkShipCompatibility") {
    // A descriptor without a required version passes unchecked.
    val requiredDockApiVersion = descriptor.getRequiredDockApiVersion() ?: return@spannedScope
    // Plain string equality: a dock at "2.1" checked against a required "2.1.0" is rejected.
    if (dockApiVersion != requiredDockApiVersion) {
      val reporter =
        coroutineContext[ShipCompatibilityHandler]
      // A missing handler only skips the notification; the exception is thrown either way.
      reporter?.handleIncompatibleShipDescriptor(shipId, descriptor, dockApiVersion)
      throw IncompatibleShipException(
        "Incompatible ship version. Current: $dockApiVersion. Required: $requiredDockApiVersion"
      )
    }
  }
}

internal class IncompatibleShipException(message: String) : RuntimeException(message)

/**
 * Told, through the coroutine context, of a ship whose descriptor needs another dock API version.
 */
interface ShipCompatibilityHandler : CoroutineContext.Element {
  fun handleIncompatibleShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String)

  /**
   * The companion object is the key, so coroutineContext[ShipCompatibilityHandler] finds the
   * handler.
   */
  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<ShipCompatibilityHandler>
}
