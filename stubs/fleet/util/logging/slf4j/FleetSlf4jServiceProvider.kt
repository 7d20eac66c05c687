// Stand-in for fleet.util.logging.slf4j: the slf4j provider that the fleet loggers go through, set at start.
package fleet.util.logging.slf4j

import org.slf4j.ILoggerFactory
import org.slf4j.LoggerFactory
import org.slf4j.spi.SLF4JServiceProvider

object FleetSlf4jServiceProvider {
  @Volatile
  private var delegate: SLF4JServiceProvider? = null

  val loggerFactory: ILoggerFactory
    get() = delegate?.loggerFactory ?: LoggerFactory.getILoggerFactory()

  fun setDelegate(provider: SLF4JServiceProvider) {
    provider.initialize()
    delegate = provider
  }
}
