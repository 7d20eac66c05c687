package fleet.dock.impl

import fleet.util.logging.KLoggers

/**
 * Exists only to name this file's logger after a class.
 */
private object WithHeapDumpPath {
  val logger = KLoggers.logger(WithHeapDumpPath::class)
}
