/*
 * Encodes the ship's current state value, mapped through shipEndpoint, as ShipEndpoint JSON.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.util.serialization.defaultJson

internal fun encodeShipEndpoint(ship: Ship): String =
  defaultJson.encodeToString(ShipEndpoint.serializer(), shipEndpoint(ship.state.value))
