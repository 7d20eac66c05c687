package fleet.dock.impl

import fleet.dock.api.ShipId
import kotlinx.serialization.KSerializer

// Serializes a ShipId as its id string.
internal object ShipIdSerializer : KSerializer<ShipId> by PrivateDelegatingSerializer(ShipId::id, ::ShipId)
