/*
 * Wraps one call to httpApiExclusiveSetup as a suspending function value that yields a LoopStep,
 * so a caller can run the setup as one step of a loop. The constructor captures every argument the
 * setup needs. Each invoke passes them through unchanged, in the same order.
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

/**
 * What runs while the address file exists: the exclusive HTTP API and the body.
 */
internal class DockConfigurationAction(
  private val csrfTokenFile: Path?,
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val localShipDescriptor: LocalShipDescriptor,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockPaths: DockPaths,
  private val dockExit: DockExit,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val addressFile: Path,
  private val body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
) : suspend (CoroutineScope) -> LoopStep {
  /**
   * Each call runs httpApiExclusiveSetup afresh with the same captured values. The scope argument
   * goes unused, and the LoopStep returned is whatever the setup returns.
   */
  override suspend fun invoke(scope: CoroutineScope): LoopStep =
    httpApiExclusiveSetup(csrfTokenFile, shipScopeDeferred, recentShipsDeferred, host, port, localShipDescriptor, httpClientApi,
                          localStorage, dockPaths, dockExit, runMode, protocolHandler, addressFile, body)
}
