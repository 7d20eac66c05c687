/*
 * Sets up logback through its Configurator interface. configure either hands a user logback.xml to
 * Joran or builds one file appender on the root logger. Both paths return
 * DO_NOT_INVOKE_NEXT_IF_ANY, so logback runs no later configurator and applies no default setup.
 * The companion's shipScope reference is shared state for other code to read, not used by
 * configure.
 */
package fleet.dock.impl

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.classic.spi.Configurator
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import ch.qos.logback.core.spi.ContextAwareBase
import fleet.dock.api.ShipScope
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.exists
import org.slf4j.Logger

/**
 * Configures the dock's logging: `logback.xml` in [configsPath] when it exists, else INFO and above to
 * [logsPath]/[logFileName] (the folder is created by the appender).
 */
class FleetDockLogbackConfigurator(
  private val configsPath: Path,
  private val logsPath: Path,
  private val logFileName: String,
) : ContextAwareBase(), Configurator {

  override fun configure(context: LoggerContext): Configurator.ExecutionStatus {
    val configFile = configsPath.resolve("logback.xml")
    // An existing logback.xml fully replaces the built-in setup, including the log path passed in.
    if (configFile.exists()) {
      JoranConfigurator().apply { this.context = context }.doConfigure(configFile.toFile())
    }
    else {
      val encoder = PatternLayoutEncoder().apply {
        this.context = context
        pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n"
        // The encoder must be started before the appender that uses it is started.
        start()
      }
      val appender = FileAppender<ILoggingEvent>().apply {
        this.context = context
        name = "dockLogFile"
        file = logsPath.resolve(logFileName).toString()
        this.encoder = encoder
        // Starting the appender opens the file; events logged before this point are not written
        // there.
        start()
      }
      context.getLogger(Logger.ROOT_LOGGER_NAME).apply {
        // Events below INFO are discarded unless a logback.xml says otherwise.
        level = Level.INFO
        addAppender(appender)
      }
    }
    // Returned on both paths, ending the configurator chain.
    return Configurator.ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY
  }

  companion object {
    /**
     * The dock's ship scope, set by withDockApi once it exists.
     */
    val shipScope: AtomicReference<ShipScope?> = AtomicReference(null)
  }
}
