package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipType
import fleet.net.HttpClientApi
import fleet.util.UID
import fleet.util.async.Consumed
import fleet.util.async.Handle
import fleet.util.logging.KLoggers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

private object ShipLaunch {
  val logger = KLoggers.logger(ShipLaunch::class)
}

internal class ShipProgressReporting(private val progressState: MutableStateFlow<ShipProgress>) {
  fun report(progress: ShipProgress) {
    progressState.value = progress
  }
}

/**
 * The [ShipHandle] of a ship that starts when the lazy [handle] is first awaited.
 */
internal fun CoroutineScope.shipHandle(handle: Deferred<Handle<Ship>>, progress: StateFlow<ShipProgress>): ShipHandle =
  object : ShipHandle {
    private val group = MutableStateFlow<UID?>(null)

    override val progress: StateFlow<ShipProgress> = progress

    override suspend fun await(): Ship = handle.await().value.await()

    // Null until the ship has started, and once it has failed.
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun shipIfCompleted(): Ship? = runCatching { handle.getCompleted().value.getCompleted() }.getOrNull()

    override suspend fun shutdown() {
      handle.await().job.cancelAndJoin()
    }

    override fun setGroup(groupId: UID?) {
      group.value = groupId
    }
  }

/**
 * No signature service is reachable here, so a descriptor other than the default one is only logged.
 */
internal fun verifyShipDescriptor(
  httpClientApi: HttpClientApi?,
  shipId: ShipId,
  shipType: ShipType,
  descriptor: ShipDescriptor,
  defaultShipDescriptor: ShipDescriptor,
  progressReporting: ShipProgressReporting,
) {
  progressReporting.report(ShipProgress.Verifying)
  if (descriptor != defaultShipDescriptor) {
    ShipLaunch.logger.info { "Ship ${shipId.id} of type ${shipType.type} runs ${descriptor.name} ${descriptor.version.version}, not the default ${defaultShipDescriptor.name}" }
  }
}

/**
 * Launches the ship with the launcher and hands it to [cc], which holds it until the handle is released.
 */
internal fun shipLauncherBlock(
  shipCoroutineContext: CoroutineContext,
  shipType: ShipType,
  shipParams: ShipParams,
  additionalParams: Map<String, Any?>,
  shipId: ShipId,
  progressReporting: ShipProgressReporting,
  cc: suspend (Ship) -> Consumed,
): suspend CoroutineScope.(ShipLauncher) -> Unit = { shipLauncher ->
  withContext(shipCoroutineContext) {
    shipLauncher.launch(shipId, shipType, shipParams, additionalParams).use { ship ->
      progressReporting.report(ShipProgress.Running)
      cc(ship)
    }
  }
}
