/*
 * Checks that the dock's recent ships are read from the stored JSON file at start and merged with
 * ships launched later. It also checks that changes are written back to that file, leaving the
 * supervisor ship out. Removal of a recent ship is ignored while that ship still runs.
 */
package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.empty
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.io.TempDir

class RecentShipsImplTest {
  /**
   * Polls every 50 ms until the file parses and the keys of its "ships" object equal ids exactly.
   * A missing or half-written file counts as a mismatch rather than an error, so only the caller's
   * timeout ends a wait that never matches.
   */
  private suspend fun Path.awaitStored(vararg ids: String) {
    while (runCatching { Json.parseToJsonElement(readText()).jsonObject.getValue("ships").jsonObject.keys }.getOrNull() != ids.toSet()) delay(50)
  }

  @Test
  fun `recent ships are restored, merged with running ones, persisted and removed only when not running`(@TempDir tmp: Path) = runBlocking {
    // withTestDock points the config path at tmp/config, so the dock should use this file as its
    // recent-ships storage.
    val file = tmp.resolve("config/localStorage/recent_ships.2.json").createParentDirectories()
    // Seeds one persistent entry before the dock starts, so it can only appear by being read from
    // disk.
    file.writeText("""{"ships":{"old":{"shipType":{"type":"t"},"shipParams":{"config":{}},"shipState":{"values":{"persistent":true}},"shipBundleDescriptor":null,"meta":{}}}}""")
    withTimeout(60.seconds) {
      withTestDock(tmp) { dock ->
        val old = ShipId("old")
        val (ws, sup) = ShipId("ws") to ShipId("sup")
        // The stored entry is already present before any ship is launched.
        assertEquals(setOf(old), dock.recentShips.state.value.keys)
        val params = ShipParams(JsonObject(emptyMap()))
        dock.shipScope.launchShip(dock.descriptor(), LocalWorkspaceParams.type, params, TransientShipParameters.empty(), ws)
        dock.shipScope.launchShip(dock.descriptor(), SupervisorShipParams.type, params, TransientShipParameters.empty(), sup)
        dock.recentShips.state.first { it.keys == setOf(old, ws, sup) }
        // sup is in the state but must not reach the file; only the stored and local workspace
        // ships are written.
        file.awaitStored("old", "ws")
        // ws still runs, so removing it is refused; old is not running and goes, leaving ws and
        // the supervisor.
        dock.recentShips.update(ws) { null }
        dock.recentShips.update(old) { null }
        assertEquals(setOf(ws, sup), dock.recentShips.state.value.keys)
        file.awaitStored("ws")
      }
    }
  }
}
