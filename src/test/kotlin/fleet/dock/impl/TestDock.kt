package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LocalShipDescriptor
import fleet.dock.connectors.SupervisorShipParams
import fleet.modules.jvm.JvmFleetModuleLayer
import fleet.modules.jvm.JvmFleetModuleLayerLoader
import fleet.net.HttpClientApi
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Test helpers: the dock's API over the stand-in layout, with its folders in a temporary one.

internal val testLayout = FleetDistributionLayout(Path.of("stubs/layout").toAbsolutePath())

/**
 * The lambda reads testHttpClient only when called, after both top-level values exist, so every
 * test dock shares one client.
 */
internal val testHttpClientApi = HttpClientApi { testHttpClient }

/**
 * The CIO engine with WebSockets installed.
 */
private val testHttpClient = HttpClient(CIO) { install(WebSockets) }

internal class TestDock(
  val shipScope: ShipScope,
  val recentShips: RecentShips,
  val localShipDescriptor: LocalShipDescriptor,
  val dockPaths: DockPaths,
  val localStorage: LocalStorage,
) {
  /**
   * Reads the descriptor file again on each call; tests copy the result to vary layers or meta.
   */
  suspend fun descriptor(): ShipDescriptor = localShipDescriptor.getDefaultShipDescriptor()
}

/** Runs [body] with a dock API whose config, caches and logs are under [tmp]; [context] reaches the ships' launch. */
internal suspend fun withTestDock(tmp: Path, context: CoroutineContext = EmptyCoroutineContext, body: suspend CoroutineScope.(TestDock) -> Unit) {
  // These system properties are global to the JVM, so each call replaces the paths of any earlier
  // test dock.
  System.setProperty("fleet.config.path", tmp.resolve("config").toString())
  System.setProperty("fleet.caches.path", tmp.resolve("caches").toString())
  val dockPaths = dockPaths(testLayout, tmp.resolve("logs"), "dock")
  val localStorage = LocalStorage.inDirectory(dockPaths.localStoragePath())
  // The !! fails at once if the dock paths give no default descriptor path.
  val localShipDescriptor = LocalShipDescriptor(ShipId("dock"), dockPaths.getPath(DockPathKeys.defaultShipDescriptorPath)!!)
  // The caller's context, such as the compatibility and expiry handlers in ShipScopeTest, wraps
  // the whole dock API.
  withContext(context) {
    // Only the "ship" layer selector is requested, and this is what ShipScopeTest relies on when a
    // descriptor without that layer is refused.
    withDockApi(localShipDescriptor, JvmFleetModuleLayer(ModuleLayer.boot(), ShipId::class.java.classLoader), dockPaths, testHttpClientApi,
                localStorage, "1.0", dockApiVersion, null, setOf(ShipLayerSelector("ship")), SupervisorShipParams.type,
                JvmFleetModuleLayerLoader, Dispatchers.Default) { shipScope, recentShips ->
      body(TestDock(shipScope, recentShips, localShipDescriptor, dockPaths, localStorage))
    }
  }
}
