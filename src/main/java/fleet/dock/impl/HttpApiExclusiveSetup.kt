/*
 * Runs httpApiExclusiveRun inside withDockConfigurationFile for the CSRF token file and passes
 * every other argument through unchanged by name. The token file parameter is nullable but is
 * dereferenced with !!, so callers must pass a non-null path, or a NullPointerException is thrown
 * before the configuration block or any exclusivity setup starts.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Runs the exclusive HTTP API inside the dock configuration file scope of the CSRF token file.
internal suspend fun httpApiExclusiveSetup(
  csrfTokenFile: Path?,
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
  body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
): LoopStep.ExitImmediately =
  withDockConfigurationFile(csrfTokenFile!!) {
    // After the !! check, csrfTokenFile is smart-cast to a non-null Path, so it can fill the
    // non-nullable parameter here, and the run's ExitImmediately result becomes the setup's
    // result.
    httpApiExclusiveRun(
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      host = host,
      port = port,
      localShipDescriptor = localShipDescriptor,
      httpClientApi = httpClientApi,
      localStorage = localStorage,
      dockPaths = dockPaths,
      dockExit = dockExit,
      runMode = runMode,
      protocolHandler = protocolHandler,
      addressFile = addressFile,
      csrfTokenFile = csrfTokenFile,
      body = body)
  }
