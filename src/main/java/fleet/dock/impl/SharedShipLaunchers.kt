/*
 * Lets callers run a suspending body with a ship launcher for a given descriptor.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import kotlinx.coroutines.CoroutineScope

interface SharedShipLaunchers {
  suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(shipLauncher: ShipLauncher) -> Unit)
}
