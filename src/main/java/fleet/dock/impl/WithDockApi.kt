/*
 * Builds the dock runtime around a caller's block and runs that block innermost. It first makes a
 * code cache from whichever bundled and local cache paths are configured. It then nests shared
 * ship launchers over that cache, a recent-ships store, and a ship scope. One runningShips state
 * flow is shared by the recent-ships store and the ship scope, so both work from the same map of
 * running ships.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.codeCacheParams
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.asContextElement
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LocalShipDescriptor
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.spannedScope
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

/**
 * The same shipCoroutineContext goes to the launchers unchanged, and to the ship scope with recent
 * ships added as a context element.
 */
suspend fun withDockApi(localShipDescriptor: LocalShipDescriptor,
                        apiModuleLayer: FleetModuleLayer,
                        dockPaths: DockPaths,
                        httpClientApi: HttpClientApi,
                        localStorage: LocalStorage,
                        dockVersion: String?,
                        dockApiVersion: String,
                        machineId: Deferred<String>?,
                        selectors: Set<ShipLayerSelector>,
                        supervisorShipType: ShipType,
                        moduleLayerLoader: FleetModuleLayerLoader,
                        shipCoroutineContext: CoroutineContext,
                        body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit) {
  spannedScope("withDockApi") {
    // the bundled code cache is read-only, the local one is writable
    val codeCachePaths = listOfNotNull(
      dockPaths.getPath(DockPathKeys.bundledCodeCachePath)?.let { path -> CodeCachePath(path, writable = false) },
      dockPaths.getPath(DockPathKeys.codeCachePath)?.let { path -> CodeCachePath(path, writable = true) })
    // codeCachePaths may hold zero, one or two entries, with the read-only bundled path first. The
    // params are passed as a lambda, so they are built when the cache calls it, not here.
    val codeCache = CodeCache(getHttpClient = httpClientApi::httpClient,
                              codeCachePaths = codeCachePaths,
                              codeCacheParams = { codeCacheParams(machineId = machineId, dockVersion = dockVersion) })

    spannedScope("codeCache.withShipFactories") {
      withSharedShipLaunchers(codeCache = codeCache,
                              apiModuleLayer = apiModuleLayer,
                              moduleLayerLoader = moduleLayerLoader,
                              shipLayerSelector = selectors,
                              shipCoroutineContext = shipCoroutineContext) { shipFactories: SharedShipLaunchers ->
        val runningShips = MutableStateFlow(persistentHashMapOf<ShipId, RunningShipInfo>())
        // use closes the recent-ships store when the block exits, whether it returns normally or
        // throws.
        recentShips(localStorage, runningShips).use { recentShips ->
          withShipScope(httpClientApi = httpClientApi,
                        localShipDescriptor = localShipDescriptor,
                        shipfactories = shipFactories,
                        supervisorShipType = supervisorShipType,
                        dockApiVersion = dockApiVersion,
                        shipCoroutineContext = shipCoroutineContext + recentShips.asContextElement(),
                        runningShips = runningShips) { shipScope: ShipScope ->
            FleetDockLogbackConfigurator.shipScope.set(shipScope)
            // The scope is stored in FleetDockLogbackConfigurator before body runs. Nothing here
            // clears it after body returns.
            body(shipScope, recentShips)
          }
        }
      }
    }
  }
}
