package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.asContextElement
import fleet.dock.connectors.LocalShipDescriptor
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.span
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class WithShipScopeBody(
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val dockApiVersion: String,
  private val supervisorShipType: ShipType?,
  private val localShipDescriptor: LocalShipDescriptor,
  private val httpClientApi: HttpClientApi?,
  private val shipLaunchers: SharedShipLaunchers,
  private val shipCoroutineContext: CoroutineContext,
  private val body: suspend CoroutineScope.(ShipScope) -> Unit,
) {
  suspend operator fun invoke(
    handleScope: HandleScope,
  ) {
    // A new scope per invocation, bound to the caller's handleScope.
    val shipScope = ShipScopeImpl(
      runningShips = runningShips,
      handleScope = handleScope,
      dockApiVersion = dockApiVersion,
      supervisorShipType = supervisorShipType,
      localShipDescriptor = localShipDescriptor,
      httpClientApi = httpClientApi,
      shipLaunchers = shipLaunchers,
      shipCoroutineContext = shipCoroutineContext,
    )

    // The body runs with the ship scope installed as a coroutine context element.
    withContext(
      shipScope.asContextElement()
    ) {
      body(shipScope)
    }
  }

  /**
   * Pairs the unstarted handle with the ship's pre-launch info.
   */
  internal class LazyShip(
    val handle: Deferred<*>,
    val runningShipInfo: RunningShipInfo,
  )

  internal companion object {
    /**
     * Returns without launching anything; the ship runs only once the handle is started or
     * awaited.
     */
    fun lazyStartShip(
      scope: CoroutineScope,
      handleScope: HandleScope,

      dockApiVersion: String,
      supervisorShipType: ShipType?,
      localShipDescriptor: LocalShipDescriptor,
      httpClientApi: HttpClientApi?,
      shipLaunchers: SharedShipLaunchers,
      shipCoroutineContext: CoroutineContext,
      runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,


      // ship's params
      descriptor: ShipDescriptor,
      shipType: ShipType,
      shipParams: ShipParams,
      additionalParams: Map<String, Any?>,

      // ship's lifecycle config
      shipId: ShipId,
      shipScope:  ShipScope,
      beforeLaunch: (suspend CoroutineScope.() -> Unit)?

    ): LazyShip = span("lazyStartShip") {
      // The handle is started lazily, so lazyStartShipHandle cannot read runningShipInfo before the
      // assignment below. A later reassignment does not reach the LazyShip returned here, which
      // keeps the initial value.
      val runningShipInfo = Ref.ObjectRef<RunningShipInfo>()

      // Written by lazyStartShipHandle and exposed to shipHandle only as a read-only StateFlow; every
      // ship starts in PreLaunch.
      val progress = MutableStateFlow<ShipProgress>(ShipProgress.PreLaunch)
      // The ship is launched lazily, on the first start or await of the handle.
      val handle = scope.async(start = CoroutineStart.LAZY) {
        lazyStartShipHandle(
          handleScope,
          shipScope, beforeLaunch ?: {},
          progress,

          shipId, descriptor,
          dockApiVersion,
          shipType, supervisorShipType, localShipDescriptor, httpClientApi,
          shipLaunchers, shipCoroutineContext,

          shipParams, additionalParams,

          runningShips,
          runningShipInfo = runningShipInfo,
        )
      }
      // Capabilities must exist before RunningShipInfo is built. They wrap the not-yet-started
      // handle and its progress.
      val capabilities = scope.shipHandle(handle, progress.asStateFlow())
      // Exports start empty; this is the info known before launch.
      runningShipInfo.element = RunningShipInfo(
        shipType = shipType,
        shipParams = shipParams,
        additionalParams = additionalParams,
        shipBundleDescriptor = descriptor,
        handle = capabilities,
        exports = emptyMap(),
      )
      LazyShip(handle, runningShipInfo.element)
    }
  }
}
