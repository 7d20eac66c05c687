/*
 * Covers the dock's startup environment: withLogging's file setup and its override by a
 * logback.xml in the config folder, folder system properties feeding getLogsDirectoryPath and
 * dockPaths, finding the bundled backend script under fleet.backend.directoryPath, and
 * setupHeapDumpPath setting the JVM heap-dump options.
 */
package fleet.dock.impl

import com.sun.management.HotSpotDiagnosticMXBean
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKeys
import fleet.util.Os
import java.lang.management.ManagementFactory
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class LoggingAndPathsTest {
  @Test
  fun `the log lands in the logs folder unless the config folder has a logback xml`(@TempDir tmp: Path) {
    val cfg = tmp.resolve("cfg")
    val err = RuntimeException("boom")
    // withLogging rethrows the body's exception as the same instance, after writing "Fleet failed
    // to start" to dock.log.
    assertSame(err, assertFails { withLogging(cfg, tmp, "dock.log") { it.info("hello"); throw err } })
    val log = tmp.resolve("dock.log")
    assertTrue(log.readText().let { "hello" in it && "Fleet failed to start" in it })
    // A logback.xml in the config folder replaces the default setup, so the next message goes only
    // to x.log, in the bare %msg%n format.
    cfg.createDirectories().resolve("logback.xml").writeText("""<configuration><appender name="f" class="ch.qos.logback.core.FileAppender">
      <file>$tmp/x.log</file><encoder><pattern>%msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="f"/></root></configuration>""")
    withLogging(cfg, tmp, "dock.log") { it.info("there") }
    assertEquals("there\n", tmp.resolve("x.log").readText())
    assertFalse("there" in log.readText())
  }

  @Test
  fun `folder properties override the defaults and the dock paths follow them`(@TempDir tmp: Path) {
    // The "x/.." part is expected to be normalized away, giving tmp/cfg.
    System.setProperty("fleet.config.path", "$tmp/x/../cfg")
    System.setProperty("fleet.caches.path", "$tmp/caches")
    System.setProperty("fleet.log.path", "rel-logs")
    // A relative fleet.log.path is resolved against the working directory.
    assertEquals(Path.of("rel-logs").toAbsolutePath(), getLogsDirectoryPath(tmp, "dock"))
    val paths = dockPaths(testLayout, tmp, "dock")
    assertEquals(tmp.resolve("cfg").toString(), paths.getPath(CommonDockPathKeys.configPath))
    assertEquals(tmp.resolve("cfg/localStorage"), paths.localStoragePath())
    assertEquals(tmp.resolve("caches/heapDumps"), paths.getPath(DockPathKeys.heapDumpPath))
    assertEquals(tmp.resolve("caches/downloaded-code-cache"), paths.getPath(DockPathKeys.codeCachePath))
    // The emoji font path is in the font list only on systems that are neither macOS nor Windows.
    assertEquals(!Os.INSTANCE.isMac() && !Os.INSTANCE.isWindows(),
                 "/frontend/fonts/NotoColorEmoji/NotoColorEmoji.ttf" in paths.getPath(CommonDockPathKeys.fontPaths)!!)
  }

  @Test
  fun `the backend is found in the given folder or its single FleetBackend entry`(@TempDir tmp: Path) {
    // The test creates only the script name fleet_backend.sh, so it runs on Linux only.
    assumeTrue(Os.INSTANCE.type == Os.Type.Linux)
    fun find(dir: String?) = try {
      dir?.let { System.setProperty("fleet.backend.directoryPath", "$tmp/$it") }
      dockPaths(testLayout, tmp, "dock").getPath(DockPathKeys.bundledIntelliJPath)
    } finally { System.clearProperty("fleet.backend.directoryPath") }
    // With the property unset, no backend path is returned.
    assertNull(find(null))
    val direct = tmp.resolve("a/bin/fleet_backend.sh").createParentDirectories().createFile()
    assertEquals(direct, find("a"))
    val inner = tmp.resolve("b/FleetBackend-1/bin/fleet_backend.sh").createParentDirectories().createFile()
    // A folder holding a single FleetBackend entry is searched one level down.
    assertEquals(inner, find("b"))
    tmp.resolve("c/FleetBackend-1").createDirectories()
    // A FleetBackend entry without its script throws IllegalStateException.
    assertFailsWith<IllegalStateException> { find("c") }
  }

  @Test
  fun `heap dumps go to the created folder`(@TempDir tmp: Path) = runBlocking {
    // The folder h/d does not exist beforehand; the JVM options are then read back from the
    // HotSpot diagnostic bean.
    setupHeapDumpPath(tmp.resolve("h/d"))
    val bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
    assertEquals(tmp.resolve("h/d").toString(), bean.getVMOption("HeapDumpPath").value)
    assertEquals("true", bean.getVMOption("HeapDumpOnOutOfMemoryError").value)
  }
}
