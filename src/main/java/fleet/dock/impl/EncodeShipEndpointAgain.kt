/*
 * Private helper encoding a ship's current state value as ShipEndpoint JSON text.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.util.serialization.defaultJson

private fun encodeShipEndpointAgain(ship: Ship): String =
  defaultJson.encodeToString(ShipEndpoint.serializer(), shipEndpoint(ship.state.value))
