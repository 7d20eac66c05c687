/*
 * Refuses to run a ship whose descriptor has expired, telling an optional ExpiredShipHandler from
 * the coroutine context before throwing ExpiredShipException.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.isExpired
import fleet.reporting.shared.tracing.spannedScope
import kotlin.coroutines.CoroutineContext

internal suspend fun checkShipDescriptorExpiration(
  shipId: ShipId,
  shipType: ShipType,
  supervisorShipType: ShipType?,
  descriptor: ShipDescriptor
) {
  spannedScope("checkShipDescriptorExpiration") {
    if (shipType != ConnectToRemoteWorkspace.type) { // we wish always to run ConnectToRemoteWorkspace no matter the dates
      // Ships of the supervisor's own type also skip the date check; with a null
      // supervisorShipType, only expiry decides.
      if (shipType != supervisorShipType && descriptor.isExpired()) {
        val reporter = coroutineContext[ExpiredShipHandler]
        // The handler is told before the throw; without one, the ship still fails.
        reporter?.handleExpiredShipDescriptor(shipId, descriptor)
        throw ExpiredShipException("Couldn't run expired ship descriptor")
      }
    }
  }
}

/**
 * Told, through the coroutine context, of a ship whose descriptor has expired.
 */
interface ExpiredShipHandler : CoroutineContext.Element {
  fun handleExpiredShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor)

  /**
   * Lookup goes through the companion object key, as with ShipCompatibilityHandler.
   */
  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<ExpiredShipHandler>
}
