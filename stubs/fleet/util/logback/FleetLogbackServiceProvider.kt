// Stand-in for fleet.util.logback: an slf4j provider over logback's context, configured by the configurator it is given.
package fleet.util.logback

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.Configurator
import org.slf4j.ILoggerFactory
import org.slf4j.IMarkerFactory
import org.slf4j.LoggerFactory
import org.slf4j.helpers.BasicMarkerFactory
import org.slf4j.spi.MDCAdapter
import org.slf4j.spi.SLF4JServiceProvider

class FleetLogbackServiceProvider(private val configurator: Configurator) : SLF4JServiceProvider {
  private val context: LoggerContext by lazy { LoggerFactory.getILoggerFactory() as LoggerContext }
  private val markerFactory = BasicMarkerFactory()

  override fun initialize() {
    context.reset()
    configurator.setContext(context)
    configurator.configure(context)
  }

  override fun getLoggerFactory(): ILoggerFactory = context
  override fun getMarkerFactory(): IMarkerFactory = markerFactory
  override fun getMDCAdapter(): MDCAdapter = context.mdcAdapter
  override fun getRequestedApiVersion(): String = "2.0.99"
}
