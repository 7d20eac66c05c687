/*
 * Builds an exclusivity resource from the ship scope, recent ships, host and port, CSRF token file
 * and the other dock services, starts it asynchronously, and runs the caller's body with the
 * resulting ExclusivityResult while that resource is in use. The LoopStep.ExitImmediately returned
 * by the use call is returned directly to the caller.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.util.async.async
import fleet.util.async.resource

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Starts the exclusivity resource and runs body while it is held.
internal suspend fun httpApiExclusiveRun(
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  host: String,
  port: Int,
  localShipDescriptor: LocalShipDescriptor,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  addressFile: Path,
  csrfTokenFile: Path,
  body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
): LoopStep.ExitImmediately {
  // The factory gets every parameter except body, in declaration order, and exclusivityUse wraps
  // body so that the body runs inside use, scoped to the started resource.
  return resource(exclusivityResourceFactory(shipScopeDeferred, recentShipsDeferred, host, port, localShipDescriptor, httpClientApi,
                                             localStorage, dockPaths, dockExit, runMode, protocolHandler, addressFile, csrfTokenFile)).async().use(exclusivityUse(body))
}
