/*
 * Tests withHttpApiExclusively, which lets only one dock run at a time per cache folder. The lock
 * holder serves the HTTP API and writes dock.address and dock.csrftoken under cache, then removes
 * them after its body. A later start either forwards its arguments and gets REQUEST_SENT, asks a
 * post-installation dock to quit and takes the lock if that dock consents, or fails. Tests run a
 * first dock with runningDock, wait for its address file, then start a second one with the same
 * TestDock.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstallationType
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.roots
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class ExclusivityTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * Records the exit code in a deferred; join returns once quit has been called, which ends a
   * runningDock body.
   */
  private class TestExit : DockExit {
    val code = CompletableDeferred<Int>()
    override fun quit(exitCode: Int) {
      code.complete(exitCode)
    }

    override suspend fun join() {
      code.join()
    }
  }

  /**
   * Wraps every dependency in an already completed deferred and points the cache at tmp/cache, so
   * both starts in a test share one lock and one address file.
   */
  private suspend fun TestDock.exclusively(args: Array<String>, runMode: RunMode, dockExit: DockExit = TestExit(),
                                           body: suspend CoroutineScope.(ExclusivityResult) -> Unit) =
    withHttpApiExclusively(args, CompletableDeferred(args), CompletableDeferred(shipScope), CompletableDeferred(recentShips),
                           tmp.resolve("cache"), testHttpClientApi, localStorage, localShipDescriptor, dockPaths, dockExit, runMode,
                           CompletableDeferred(FleetProtocolHandlerImpl(LocalWorkspaceParams.type, SupervisorShipParams.type, dockPaths, "fleet")),
                           body)

  /** Runs a dock holding the lock until it is told to quit; returns what its start gave its body. */
  private fun CoroutineScope.runningDock(dock: TestDock, runMode: RunMode, dockExit: TestExit) = async {
    var result: ExclusivityResult? = null
    // The body waits on join, so the first dock keeps the lock and serves requests until the test
    // calls quit.
    dock.exclusively(emptyArray(), runMode, dockExit) { result = it; dockExit.join() }
    result
  }

  /**
   * The file must also be non-empty, because it can exist before its address has been written.
   */
  private suspend fun awaitAddress() = poll { tmp.resolve("cache/dock.address").let { it.exists() && it.readText().isNotEmpty() } }

  /**
   * Checks every 20 ms and fails the test after 10 s.
   */
  private suspend fun poll(condition: () -> Boolean) = withTimeout(10_000) {
    while (!condition()) delay(20)
  }

  @Test
  fun `the lock holder serves the API while its body runs and removes its files after`() = runBlocking {
    withTestDock(tmp) { dock ->
      dock.exclusively(emptyArray(), RunMode.Default) { result ->
        assertEquals(ExclusivityResult.SUCCESS, result)
        awaitAddress()
        val address = tmp.resolve("cache/dock.address").readText().trim()
        assertTrue(tmp.resolve("cache/dock.csrftoken").readText().isNotEmpty())
        // An empty ship list is served as "{}".
        assertEquals("{}", testHttpClientApi.httpClient().get("http://$address/ships").bodyAsText())
      }
      // Both files are gone once exclusively returns.
      assertFalse(tmp.resolve("cache/dock.address").exists())
      assertFalse(tmp.resolve("cache/dock.csrftoken").exists())
    }
  }

  @Test
  fun `a second start forwards its arguments to the running dock, which opens them`() = runBlocking {
    withTestDock(tmp) { dock ->
      val exit = TestExit()
      val first = runningDock(dock, RunMode.Default, exit)
      awaitAddress()
      var result: ExclusivityResult? = null
      // With a path argument, the second start forwards it and its body gets REQUEST_SENT; the
      // running dock then opens a ship with that root.
      dock.exclusively(arrayOf(tmp.toString()), RunMode.Default) { result = it }
      assertEquals(ExclusivityResult.REQUEST_SENT, result)
      poll { dock.shipScope.ships.value.values.any { it.state.roots == listOf(tmp.toString()) } }
      var postInstallation: ExclusivityResult? = null
      dock.exclusively(emptyArray(), RunMode.PostInstallation(PostInstallationType.Required, Caller.Toolbox)) { postInstallation = it }
      // A Required post-installation start does not forward to a running dock and gets FAILED.
      assertEquals(ExclusivityResult.FAILED, postInstallation)
      exit.quit(0)
      assertEquals(ExclusivityResult.SUCCESS, first.await())
    }
  }

  @Test
  fun `a dock that consents is told to quit and the start then takes the lock`() = runBlocking {
    withTestDock(tmp) { dock ->
      val exit = TestExit()
      // The first dock runs as an Optional post-installation run, so it consents when the second
      // start asks it to quit.
      val first = runningDock(dock, RunMode.PostInstallation(PostInstallationType.Optional, Caller.Unspecified), exit)
      awaitAddress()
      var result: ExclusivityResult? = null
      // The second start waits while the first dock quits and frees the lock; 20 s bounds that
      // wait.
      withTimeout(20_000) { dock.exclusively(emptyArray(), RunMode.Default) { result = it } }
      // The consenting dock was told to quit with code 0.
      assertEquals(0, exit.code.await())
      assertEquals(ExclusivityResult.SUCCESS, first.await())
      assertEquals(ExclusivityResult.SUCCESS, result)
    }
  }

  @Test
  fun `a refusing dock is asked again until the attempts run out`() = runBlocking {
    withTestDock(tmp) { dock ->
      val exit = TestExit()
      // A Required post-installation dock refuses, so the second start gives up after its attempts
      // without running its body.
      val first = runningDock(dock, RunMode.PostInstallation(PostInstallationType.Required, Caller.Unspecified), exit)
      awaitAddress()
      var called = false
      dock.exclusively(emptyArray(), RunMode.Default) { called = true }
      assertFalse(called)
      // The refusing dock was never told to quit; the test stops it by hand.
      assertFalse(exit.code.isCompleted)
      exit.quit(0)
      first.await()
    }
  }
}
