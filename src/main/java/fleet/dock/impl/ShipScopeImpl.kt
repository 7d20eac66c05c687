/*
 * Provides the ship scope that launches ships lazily and records them in a shared state flow.
 * withShipScope wraps its coroutine scope in a HandleScope and passes it to WithShipScopeBody,
 * which runs body with the scope. The finally block cancels every child on normal return or on
 * failure, so ships launched there end with the scope. launchShip builds a lazily started ship
 * through WithShipScopeBody.lazyStartShip and stores its info in runningShips before handing back
 * the handle.
 */
package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Launches each ship lazily in [handleScope] and keeps it in [runningShips] while its handle lives.
 */
internal class ShipScopeImpl(
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val handleScope: HandleScope,
  private val dockApiVersion: String,
  private val supervisorShipType: ShipType?,
  private val localShipDescriptor: LocalShipDescriptor,
  private val httpClientApi: HttpClientApi?,
  private val shipLaunchers: SharedShipLaunchers,
  private val shipCoroutineContext: CoroutineContext,
) : ShipScope {
  /**
   * The same flow that launchShip updates, exposed read-only.
   */
  override val ships: StateFlow<Map<ShipId, RunningShipInfo>> = runningShips

  override fun launchShip(
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    tsp: TransientShipParameters,
    shipId: ShipId,
  ): ShipHandle {
    // Nothing is started here; the ship starts when its handle is first awaited.
    val lazyShip = WithShipScopeBody.lazyStartShip(handleScope, handleScope, dockApiVersion, supervisorShipType, localShipDescriptor,
                                                   httpClientApi, shipLaunchers, shipCoroutineContext, runningShips, descriptor,
                                                   shipType, shipParams, tsp.values, shipId, this, beforeLaunch = null)
    // update retries atomically if the flow changes concurrently. put replaces any entry with the
    // same shipId, so a second launch with one id leaves only the newer info in ships.
    runningShips.update { it.put(shipId, lazyShip.runningShipInfo) }
    // The handle returned is the one stored in the map, so callers and readers of ships share it.
    return lazyShip.runningShipInfo.handle
  }
}

/**
 * Runs [body] with a ship scope; the ships it launched end with it.
 */
internal suspend fun withShipScope(
  httpClientApi: HttpClientApi?,
  localShipDescriptor: LocalShipDescriptor,
  shipfactories: SharedShipLaunchers,
  supervisorShipType: ShipType?,
  dockApiVersion: String,
  shipCoroutineContext: CoroutineContext,
  runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  body: suspend CoroutineScope.(ShipScope) -> Unit,
) = coroutineScope {
  try {
    WithShipScopeBody(runningShips, dockApiVersion, supervisorShipType, localShipDescriptor, httpClientApi, shipfactories,
                      shipCoroutineContext, body)(HandleScope(this))
  }
  finally {
    // Without this, coroutineScope would wait for every launched ship to finish on its own before
    // returning.
    coroutineContext.cancelChildren()
  }
}
