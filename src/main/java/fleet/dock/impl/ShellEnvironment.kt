/*
 * Provides a file-private logger keyed to the ShellEnvironment object.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object ShellEnvironment {
  val logger: KLogger = KLoggers.logger(ShellEnvironment::class)
}
