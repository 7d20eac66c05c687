/*
 * Suspends on an existing ship handle's await, returning its Ship.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle

internal suspend fun awaitShip(existingShipHandle: ShipHandle): Ship = existingShipHandle.await()
