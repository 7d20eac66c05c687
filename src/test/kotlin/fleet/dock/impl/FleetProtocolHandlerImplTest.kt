package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.roots
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.URLEncoder
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class FleetProtocolHandlerImplTest {
  /**
   * Each test is bounded to 60 s, including the dock's teardown.
   */
  private fun dockTest(tmp: Path, body: suspend CoroutineScope.(TestDock) -> Unit) =
    runBlocking { withTimeout(60.seconds) { withTestDock(tmp, body = body) } }

  /**
   * A new handler is built per call, so any state carried from one call to the next comes from the
   * dock's shipScope and recentShips.
   */
  private suspend fun TestDock.handle(url: String, fallback: (suspend CoroutineScope.() -> Unit)? = null) =
    FleetProtocolHandlerImpl(LocalWorkspaceParams.type, SupervisorShipParams.type, dockPaths, "fleet")
      .handle(url, shipScope, recentShips, testHttpClientApi, descriptor(), fallback)

  /**
   * Sorted so that comparisons do not depend on launch order.
   */
  private val TestDock.types get() = shipScope.ships.value.values.map { it.shipType.type }.sorted()

  @Test
  fun `open launches a workspace for the paths, focuses it when open again, recovers it by ship_id`(@TempDir tmp: Path) = dockTest(tmp) { dock ->
    val url = "fleet://open?arg_0=a&arg_1=b&pwd=/w"
    dock.handle(url)
    val (id, info) = dock.shipScope.ships.value.entries.single()
    assertEquals(LocalWorkspaceParams.type, info.shipType)
    assertEquals(listOf("/w/a", "/w/b"), info.state.roots)
    // The same URL again focuses the running ship, so the set of ids stays the same.
    dock.handle(url)
    assertEquals(setOf(id), dock.shipScope.ships.value.keys)
    // Waits until the ship is in recentShips; only then can ship_id recover it after shutdown.
    dock.recentShips.state.first { id in it }
    info.handle.shutdown()
    dock.shipScope.ships.first { it.isEmpty() }
    // ship_id relaunches the recent ship under its old id with its old roots.
    dock.handle("fleet://open?ship_id=${id.id}")
    assertEquals(listOf("/w/a", "/w/b"), dock.shipScope.ships.value.getValue(id).state.roots)
  }

  @Test
  fun `open runs the fallback without arguments, launches new_workspace and --workspaceOnly ships`(@TempDir tmp: Path) = dockTest(tmp) { dock ->
    var fellBack = false
    // With no arguments, the fallback runs and no ship is launched.
    dock.handle("fleet://open?pwd=/w") { fellBack = true }
    assertTrue(fellBack)
    assertEquals(emptyList(), dock.types)
    dock.handle("fleet://open?arg_0=a&pwd=/w")
    // new_workspace=true starts a second local ship for the same path instead of focusing the
    // first one.
    dock.handle("fleet://open?arg_0=a&pwd=/w&new_workspace=true")
    // --workspaceOnly leads to a WorkspaceServerParams ship instead of a local one.
    dock.handle("fleet://open?arg_0=--workspaceOnly&arg_1=a")
    val local = LocalWorkspaceParams.type.type
    assertEquals(listOf(local, local, WorkspaceServerParams.type.type), dock.types)
  }

  @Test
  fun `unknown commands are logged, other paths and nested URLs go to the supervisor`(@TempDir tmp: Path) = dockTest(tmp) { dock ->
    dock.handle("fleet://fleet")
    dock.handle("fleet://join?session=s")
    assertEquals(emptyList(), dock.types)
    dock.handle("fleet://open?arg_0=" + URLEncoder.encode("fleet://tool/x/y?k=v", Charsets.UTF_8))
    assertEquals(listOf(SupervisorShipParams.type.type), dock.types)
  }

  @Test
  fun `join launches the ship the lobby describes, then focuses it`(@TempDir tmp: Path) = dockTest(tmp) { dock ->
    val descriptor = defaultJson.encodeToString(ShipDescriptor.serializer(), dock.descriptor())
    // Counts lobby requests so the test can check that the handler asked again and that the second
    // join made no new request.
    var calls = 0
    // Port 0 lets the system choose a port, read back from the resolved connectors.
    val lobby = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
      routing {
        get("/sessions/{session}/shipDescriptor") {
          // the first answer is "not yet": the handler asks again
          if (call.parameters["session"] != "s1" || calls++ == 0) call.respond(HttpStatusCode.NotFound)
          else call.respondText(descriptor, ContentType.Application.Json)
        }
      }
    }.startSuspend(wait = false)
    try {
      val port = lobby.engine.resolvedConnectors().first().port
      val url = "fleet://join?workspaceId=w1&session=s1&lobby=http://127.0.0.1:$port"
      dock.handle(url)
      val info = dock.shipScope.ships.value.values.single()
      assertEquals(ConnectToRemoteWorkspace.type, info.shipType)
      // Waits for the ship to start before the second join, which should then focus it.
      info.handle.await()
      dock.handle(url)
      // Two requests: the first answered NotFound and the second returned the descriptor; the
      // second join reused the running ship without asking again.
      assertEquals(2, calls)
      assertEquals(listOf(info), dock.shipScope.ships.value.values.toList())
    }
    finally {
      // Stops the lobby even when an assertion fails, with no grace period and at most 1000 ms
      // timeout.
      lobby.stopSuspend(0, 1000)
    }
  }
}
