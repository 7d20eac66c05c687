/*
 * Parses JSON text into a LaunchShipRequest using the shared defaultJson configuration.
 */
package fleet.dock.impl

import fleet.dock.connectors.LaunchShipRequest
import fleet.util.serialization.defaultJson

internal fun decodeLaunchShipRequest(json: String): LaunchShipRequest =
  defaultJson.decodeFromString(LaunchShipRequest.serializer(), json)
