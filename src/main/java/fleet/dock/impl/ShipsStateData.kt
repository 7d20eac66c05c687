/*
 * Holds the persisted form of the recent ships, keyed by ShipId through ShipIdSerializer.
 * PrivateDelegatingSerializer turns any type into a single JSON string through two given
 * functions, so a value goes out as getter(value) and comes back as constructor(text).
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipId
import fleet.util.logging.KLoggers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The recent ships as kept in local storage.
 */
@Serializable
internal data class ShipsStateData(
  val ships: Map<@Serializable(with = ShipIdSerializer::class) ShipId, RecentShipInfo>,
)

/**
 * Serializes a value as the string [getter] gives, and reads it back with [constructor].
 */
internal class PrivateDelegatingSerializer<T>(
  private val getter: (T) -> String,
  private val constructor: (String) -> T,
) : KSerializer<T> {
  /**
   * Every T shares this one descriptor name, and the kind is always STRING.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.dock.impl.PrivateDelegatingSerializer", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(getter(value))

  /**
   * Any exception thrown by constructor propagates out of decoding.
   */
  override fun deserialize(decoder: Decoder): T = constructor(decoder.decodeString())
}

internal object RecentShipsImpl {
  val logger = KLoggers.logger(RecentShipsImpl::class)
}
