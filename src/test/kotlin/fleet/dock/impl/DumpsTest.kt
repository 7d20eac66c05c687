/*
 * Checks shutdown diagnostics in a child JVM. main runs blockShutdown with a logs folder and a
 * mode, and exits from inside the body unless the mode is "done". The first test expects three
 * dump files when FleetDebugProbesImpl is installed, only the thread dump without it, and none
 * when the body finishes. The second test checks the text layout of dumpCoroutinesTree.
 */
package fleet.dock.impl

import fleet.dock.impl.coroutines.FleetDebugProbesImpl
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.*
import kotlin.system.exitProcess
import kotlin.test.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

// Child JVM: exits inside the body (which then never ends), unless the mode is "done".
fun main(args: Array<String>) {
  // Probes are installed only in "probes" mode; otherwise null is passed and only the thread dump
  // is expected.
  val probes = FleetDebugProbesImpl.takeIf { args[1] == "probes" }?.also { it.install() }
  runBlocking { blockShutdown(100, Path.of(args[0]), probes) { if (args[1] != "done") exitProcess(0) } }
  exitProcess(0)
}

class DumpsTest {
  @Test
  fun `a shutdown that outlives the timeout leaves the dumps in the logs folder`(@TempDir tmp: Path) {
    val dumps = listOf("thread-dump.txt", "coroutines-dump.txt", "coroutines-tree.txt")
    // "probes" expects all three dumps, "plain" only thread-dump.txt, and "done" an empty folder.
    for ((mode, files) in listOf("probes" to dumps, "plain" to dumps.take(1), "done" to listOf())) {
      val dir = tmp.resolve(mode).createDirectories()
      val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      // The child runs this file's main with the test classpath and the same java binary; its
      // output is discarded.
      val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "fleet.dock.impl.DumpsTestKt", "$dir", mode)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
      assertTrue(child.waitFor(60, TimeUnit.SECONDS))
      // Only the part after "-shutdown-" is compared, so whatever prefix comes before it does not
      // matter.
      assertEquals(files.toSet(), dir.listDirectoryEntries().map { it.name.substringAfter("-shutdown-") }.toSet(), mode)
    }
  }

  @Test
  fun `the coroutine tree merges identical trees and collapses single-child branches`() {
    FleetDebugProbesImpl.install()
    try {
      val root = Job()
      // Each of the two branches is a Job under root holding one SupervisorJob, which makes two
      // identical chains.
      repeat(2) { SupervisorJob(Job(root)) }
      val out = StringBuilder()
      FleetDebugProbesImpl.dumpCoroutinesTree(root, out)
      // "x2" shows the merge of the two identical branches, and "=>" joins each Job to its single
      // SupervisorJob child.
      assertEquals("- 4 JobImpl{Active}\n - x2 JobImpl{Active} => SupervisorJobImpl{Active}\n", out.toString())
    } finally {
      // Uninstalling in finally keeps the probes from staying active after a failed assertion.
      FleetDebugProbesImpl.uninstall()
    }
  }
}
