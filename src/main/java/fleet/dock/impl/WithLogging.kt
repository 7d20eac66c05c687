/*
 * Routes SLF4J logging to a Logback provider configured with the given config directory, log
 * directory and file name, then returns a logger for Dock. withLogging wraps a body in that setup
 * and records any startup failure.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.Dock
import fleet.util.logback.FleetLogbackServiceProvider
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.slf4j.FleetSlf4jServiceProvider
import java.nio.file.Path

fun setupLogging(
  configsPath: Path,
  logsPath: Path,
  logFileName: String,
): KLogger {
  FleetSlf4jServiceProvider.setDelegate(FleetLogbackServiceProvider(FleetDockLogbackConfigurator(configsPath, logsPath, logFileName)))

  return KLoggers.logger<Dock>()
}

fun <T> withLogging(
  // place for logback configs
  configsPath: Path,
  // place for logbacks
  logsPath: Path,
  logFileName: String,
  body: (KLogger) -> T,
): T {
  val logger = setupLogging(configsPath, logsPath, logFileName)

  return try {
    body(logger)
  } catch (x: Throwable) {
    // Catches every Throwable, errors included, and logs it before rethrowing it unchanged, so the
    // caller still sees the failure.
    logger.error(x, "Fleet failed to start")
    throw x
  }
}
