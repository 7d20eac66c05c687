package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * File-private holder, so log lines from this file are tagged with ShipCodeLoading.
 */
private object ShipCodeLoading {
  val logger: KLogger = KLoggers.logger(ShipCodeLoading::class)
}
