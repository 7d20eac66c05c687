package fleet.dock.impl

/**
 * Thrown when a ship's descriptor has expired.
 */
internal class ExpiredShipException(
  message: String,
) : RuntimeException(message)
