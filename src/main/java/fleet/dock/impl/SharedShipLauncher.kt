/*
 * Pairs a ship launcher handle with a reference count kept alongside it.
 */
package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle

internal data class SharedShipLauncher(
  val refCount: Int,
  val handle: Handle<ShipLauncher>,
)
