package fleet.dock.impl

/**
 * Private, so only code in this file can throw or catch it by type.
 */
private class ExpiredShipException(
  message: String,
) : RuntimeException(message)
