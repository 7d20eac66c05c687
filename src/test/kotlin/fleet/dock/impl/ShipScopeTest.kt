/*
 * Tests the dock's ship scope end to end over withTestDock. The tests cover lazy start on the
 * first await, the map of running ships and how shutdown empties it, and refusal of incompatible
 * or expired descriptors reported to context handlers. They also cover code-loading errors, one
 * shared launcher per descriptor while any of its ships runs, and the quit timing of the ship
 * tracker under virtual time. CountingLauncherProvider is found through a services file written
 * into the code cache, and it counts launcher loads.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.name
import fleet.modules.api.FleetModuleLayerLoader
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import standin.ship.StandInShipLauncherProvider

class CountingLauncherProvider : ShipLauncherProvider {
  companion object { val loads = AtomicInteger() }

  override suspend fun withShipLauncher(shipBundle: ShipBundle, moduleLayerLoader: FleetModuleLayerLoader, params: Map<String, Any?>,
                                        body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
    loads.incrementAndGet()
    StandInShipLauncherProvider().withShipLauncher(shipBundle, moduleLayerLoader, params, body)
  }
}

class ShipScopeTest {
  @TempDir lateinit var tmp: Path

  /**
   * Each ship gets its id as both its ShipId and its workspaceName, and is a local workspace
   * unless a type is given.
   */
  private fun ShipScope.launch(d: ShipDescriptor, id: String, type: ShipType = LocalWorkspaceParams.type) =
    launchShip(d, type, ShipParams(JsonObject(mapOf("workspaceName" to JsonPrimitive(id)))), TransientShipParameters(emptyMap()), ShipId(id))

  /**
   * Waits up to 10 s for the scope's map to hold exactly these ids; with no ids it waits for an
   * empty map, and it returns the matching map.
   */
  private suspend fun ShipScope.awaitIds(vararg ids: String) =
    withTimeout(10_000) { ships.first { it.keys == ids.map(::ShipId).toSet() } }

  // The dock's recent ships await each ship at once, so laziness shows only on a bare ship scope.
  @Test
  fun aShipStartsOnItsFirstAwait() = runBlocking {
    val asked = CompletableDeferred<ShipDescriptor>()
    // This launcher records which descriptor it was asked for and then never returns, so the ship
    // can get no further than verifying.
    val launchers = object : SharedShipLaunchers {
      override suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
        asked.complete(descriptor)
        awaitCancellation()
      }
    }
    val local = LocalShipDescriptor(ShipId("dock"), testLayout.bootstrapDirectory().resolve("ship.json"))
    withShipScope(null, local, launchers, null, dockApiVersion, EmptyCoroutineContext, MutableStateFlow(persistentHashMapOf())) { s ->
      val d = local.getDefaultShipDescriptor()
      val a = s.launch(d, "a")
      // launchShip alone must not reach the launcher; after 200 ms the ship is still pre-launch.
      delay(200)
      assertFalse(asked.isCompleted)
      assertEquals(ShipProgress.PreLaunch, a.progress.value)
      // The first await is what starts the ship.
      val waiting = launch { a.await() }
      assertEquals(d, asked.await())
      assertEquals(ShipProgress.Verifying, a.progress.value)
      // The waiter would otherwise hang forever, because the launcher never finishes.
      waiting.cancel()
    }
  }

  @Test
  fun shipsRunAndLiveInTheMapWhileTheirHandleLives() = runBlocking {
    withTestDock(tmp) { dock ->
      val s = dock.shipScope
      val a = s.launch(dock.descriptor(), "a")
      val b = s.launch(dock.descriptor(), "b")
      assertEquals("a", a.await().state.value.name)
      assertEquals(ShipProgress.Running, a.progress.value)
      b.await()
      // mapNotNull drops states that carry no name, and sorting removes any dependence on map
      // order.
      assertEquals(listOf("a", "b"), s.awaitIds("a", "b").values.mapNotNull { it.state.name }.sorted())
      // Shutting a ship down removes it from the map; the other ship stays until its own shutdown.
      a.shutdown()
      s.awaitIds("b")
      b.shutdown()
      s.awaitIds()
    }
  }

  @Test
  fun incompatibleAndExpiredDescriptorsAreRefusedAndReported() = runBlocking {
    val told = mutableListOf<String>()
    val handlers = object : ShipCompatibilityHandler {
      override fun handleIncompatibleShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String) { told += "incompatible ${shipId.id}" }
    } + object : ExpiredShipHandler {
      override fun handleExpiredShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor) { told += "expired ${shipId.id}" }
    }
    // The handlers reach the ship launch through withTestDock's context argument.
    withTestDock(tmp, handlers) { dock ->
      val s = dock.shipScope
      val d = dock.descriptor()
      // The required version "0" differs from dockApiVersion, so the launch is refused and the
      // message names the required version.
      val e = assertFailsWith<IncompatibleShipException> { s.launch(d.copy(meta = mapOf("requiredDockApiVersion" to "0")), "old").await() }
      assertTrue("Required: 0" in e.message!!)
      // A required version equal to the dock's is accepted.
      s.launch(d.copy(meta = mapOf("requiredDockApiVersion" to dockApiVersion)), "same").await()
      // An expiration instant in the past makes isExpired true.
      val expired = d.copy(meta = mapOf("expirationDate" to "2000-01-01T00:00:00Z"))
      assertFailsWith<ExpiredShipException> { s.launch(expired, "exp").await() }
      // The remote-workspace and supervisor types launch even from an expired descriptor; only the
      // local workspace launch above is refused.
      s.launch(expired, "remote", ConnectToRemoteWorkspace.type).await()
      s.launch(expired, "supervisor", SupervisorShipParams.type).await()
      // Each refusal is reported once and in order; accepted launches report nothing.
      assertEquals(listOf("incompatible old", "expired exp"), told)
      // Refused ships leave no entry in the map.
      s.awaitIds("same", "remote", "supervisor")
    }
  }

  @Test
  fun codeLoadingFailsOnMissingModuleLayerOrProvider() = runBlocking {
    withTestDock(tmp) { dock ->
      val (s, d) = dock.shipScope to dock.descriptor()
      // An existing but empty module folder: it resolves, but it contains no launcher provider
      // service.
      tmp.resolve("caches/downloaded-code-cache/empty-1.0").createDirectories()
      // Coordinates found in no code-cache folder fail with an IllegalStateException that names
      // them.
      val missing = assertFailsWith<IllegalStateException> { s.launch(d.copy(layers = mapOf("ship" to listOf("gone-1.0"))), "m").await() }
      assertTrue("gone-1.0" in missing.message!!)
      // The dock selects only the "ship" layer, so a descriptor without one is refused.
      val noLayer = assertFailsWith<IllegalArgumentException> { s.launch(d.copy(layers = mapOf("other" to listOf("standin-ship-1.0"))), "l").await() }
      assertTrue("has no layer ship" in noLayer.message!!)
      // The module resolves but offers no ShipLauncherProvider, which ends in
      // NoSuchElementException.
      assertFailsWith<NoSuchElementException> { s.launch(d.copy(layers = mapOf("ship" to listOf("empty-1.0"))), "p").await() }
    }
  }

  @Test
  fun shipsOfOneDescriptorShareALauncherUntilTheLastEnds() = runBlocking {
    // A services file naming CountingLauncherProvider makes the "counting-1.0" module supply it,
    // while the class itself comes from the test classpath.
    tmp.resolve("caches/downloaded-code-cache/counting-1.0/META-INF/services").createDirectories()
      .resolve(ShipLauncherProvider::class.java.name).writeText(CountingLauncherProvider::class.java.name)
    val loads = CountingLauncherProvider.loads
    withTestDock(tmp) { dock ->
      val s = dock.shipScope
      val d = dock.descriptor().copy(layers = mapOf("ship" to listOf("counting-1.0")))
      // apply { await() } starts each ship at once, since ships start only on their first await.
      val a = s.launch(d, "a").apply { await() }
      val b = s.launch(d, "b").apply { await() }
      a.shutdown()
      s.awaitIds("b")
      val c = s.launch(d, "c").apply { await() }
      // a ended while b still ran, so c reused the same launcher: one load for three ships.
      assertEquals(1, loads.get())
      b.shutdown()
      c.shutdown()
      s.awaitIds()
      s.launch(d, "d").await()
      // Once every ship of the descriptor has ended, the next launch loads a new launcher, making
      // the count 2.
      assertEquals(2, loads.get())
    }
  }

  @Test
  fun trackerQuitsAfterTheTimeoutOnceTheGracePeriodOrAShipIsOver() = runTest {
    @Suppress("UNCHECKED_CAST")
    val oneShip = mapOf(ShipId("a") to null) as Map<ShipId, RunningShipInfo>
    suspend fun quits(body: suspend (MutableStateFlow<Map<ShipId, RunningShipInfo>>) -> Unit): List<Pair<Long, Int>> {
      val quits = mutableListOf<Pair<Long, Int>>()
      val ships = MutableStateFlow<Map<ShipId, RunningShipInfo>>(emptyMap())
      val scope = object : ShipScope {
        override val ships = ships
        // The tracker must never launch a ship.
        override fun launchShip(descriptor: ShipDescriptor, shipType: ShipType, shipParams: ShipParams, tsp: TransientShipParameters, shipId: ShipId) = error("unused")
      }
      val exit = object : DockExit {
        // Records the virtual time of each quit request together with its exit code.
        override fun quit(exitCode: Int) { quits += testScheduler.currentTime to exitCode }
        override suspend fun join() {}
      }
      val start = testScheduler.currentTime
      // The 20 s delay keeps the tracker running past any quit. Times are returned relative to
      // start, so 5000 means 5 virtual seconds.
      withShipTracker(scope, exit, 1000, 5000) { body(ships); delay(20_000) }
      return quits.map { (t, c) -> t - start to c }
    }
    assertEquals(listOf(5000L to 0), quits {})
    // A ship that appears at 100 and leaves at 2000 makes the tracker quit at 3000, 1000 after the
    // map empties. With no ship at all it quits at 5000.
    assertEquals(listOf(3000L to 0), quits { delay(100); it.value = oneShip; delay(1900); it.value = emptyMap() })
  }
}
