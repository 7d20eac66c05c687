/*
 * Provides the logger used by the shutdown hook in blockShutdown.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object BlockShutdown {
  val logger: KLogger = KLoggers.logger(BlockShutdown::class)
}
