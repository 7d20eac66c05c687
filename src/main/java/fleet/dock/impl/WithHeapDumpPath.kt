/*
 * Makes the running JVM write a heap dump on OutOfMemoryError into a given directory, and creates
 * that directory first. It sets the options through the HotSpot diagnostic MXBean on the IO
 * dispatcher inside a tracing span.
 */
package fleet.dock.impl

import com.sun.management.HotSpotDiagnosticMXBean
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.logging.KLoggers
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private object WithHeapDumpPath {
  val logger = KLoggers.logger(WithHeapDumpPath::class)
}

suspend fun setupHeapDumpPath(path: Path) {
  spannedScope("setupHeapDumpPath") {
    withContext(Dispatchers.IO) {
      try {
        val diagnosticsBean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean::class.java)
        diagnosticsBean.setVMOption("HeapDumpOnOutOfMemoryError", "true")
        WithHeapDumpPath.logger.info("Setting heap dump path to $path")
        // The directory is created before HeapDumpPath is set so the option names an existing
        // directory. createDirectories does not fail if it already exists.
        val createdPath = Files.createDirectories(path)
        diagnosticsBean.setVMOption("HeapDumpPath", createdPath.toString())
      } catch (t: Throwable) {
        WithHeapDumpPath.logger.error(t, "Failed to set HeapDumpPath")
      }
    }
  }
}
