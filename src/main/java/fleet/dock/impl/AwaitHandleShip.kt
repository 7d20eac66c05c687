/*
 * Suspends on the given handle's await and returns the Ship.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle

internal suspend fun awaitHandleShip(handle: ShipHandle): Ship = handle.await()
