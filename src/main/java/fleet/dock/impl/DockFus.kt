package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Internal top-level object, so the logger is reachable within this module (DockFusKt.kt uses it).
 */
internal object DockFus {
  val logger: KLogger = KLoggers.logger(DockFus::class)
}
