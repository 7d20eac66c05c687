package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Private top-level object, so the logger is reachable only within this file.
 */
private object DockFus {
  val logger: KLogger = KLoggers.logger(DockFus::class)
}
