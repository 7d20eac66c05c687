// Stand-in for fleet.util.logging: a Kotlin-friendly logger handing on to slf4j.
package fleet.util.logging

import fleet.util.logging.slf4j.FleetSlf4jServiceProvider
import org.slf4j.Logger
import kotlin.reflect.KClass

class KLogger(private val delegate: Logger) {
  fun isTraceEnabled(): Boolean = delegate.isTraceEnabled
  fun isWarnEnabled(): Boolean = delegate.isWarnEnabled

  fun trace(message: String) = delegate.trace(message)

  fun debug(t: Throwable? = null, message: () -> Any?) {
    if (delegate.isDebugEnabled) delegate.debug(message().toString(), t)
  }

  fun info(message: String) = delegate.info(message)
  fun info(message: () -> Any?) {
    if (delegate.isInfoEnabled) delegate.info(message().toString())
  }

  fun warn(message: String) = delegate.warn(message)
  fun warn(t: Throwable) = delegate.warn(t.message, t)
  fun warn(t: Throwable, message: String) = delegate.warn(message, t)
  fun warn(t: Throwable? = null, message: () -> Any?) {
    if (delegate.isWarnEnabled) delegate.warn(message().toString(), t)
  }

  fun error(message: String) = delegate.error(message)
  fun error(t: Throwable, message: String) = delegate.error(message, t)
  fun error(t: Throwable? = null, message: () -> Any?) {
    if (delegate.isErrorEnabled) delegate.error(message().toString(), t)
  }
}

object KLoggers {
  fun logger(cls: KClass<*>): KLogger = KLogger(FleetSlf4jServiceProvider.loggerFactory.getLogger(cls.java.name))

  inline fun <reified T : Any> logger(): KLogger = logger(T::class)
}
